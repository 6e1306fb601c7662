// Small working replacement for Connect SDK's ServiceSubscription, written from this project's callers: not the real library.
package com.connectsdk.service.command;

/** A subscription to a TV's events; no service of this project hands out a live one. */
public interface ServiceSubscription<T> {
}
