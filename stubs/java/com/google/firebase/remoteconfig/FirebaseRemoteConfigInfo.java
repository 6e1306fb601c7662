// Stand-in for Firebase Remote Config's fetch information: not the real library.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final long fetchTimeMillis;

    FirebaseRemoteConfigInfo(long fetchTimeMillis) {
        this.fetchTimeMillis = fetchTimeMillis;
    }

    /** Time of the last successful fetch, or -1 when none has succeeded. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
