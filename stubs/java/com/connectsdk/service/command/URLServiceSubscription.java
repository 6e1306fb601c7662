// Small working replacement for Connect SDK's URLServiceSubscription, written from this project's callers: not the real library.
package com.connectsdk.service.command;

/** A subscription kept by URL; only named by ServiceCommandProcessor.unsubscribe. */
public class URLServiceSubscription<T> implements ServiceSubscription<T> {
}
