// Small working replacement for Connect SDK's MediaInfo, written from this project's callers: not the real library.
package com.connectsdk.core;

/** Media item type; only named by the MediaPlayer members, which no service here implements. */
public class MediaInfo {
}
