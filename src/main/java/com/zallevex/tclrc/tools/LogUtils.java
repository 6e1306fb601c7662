/*
 * Debug logging to one shared tag, written only outside release builds.
 */
package com.zallevex.tclrc.tools;

import android.util.Log;

import com.zallevex.tclrc.BuildConfig;

/**
 * Debug logging that is switched off in release builds
 */
public class LogUtils {
    public static final String LOG_TAG = "RokieLog";
    /**
     * Public and not final, so other code can change it at runtime.
     */
    public static boolean LOGGING_ENABLED = !BuildConfig.BUILD_TYPE.equalsIgnoreCase("release");

    public static void LOGD(String message) {
        if (LOGGING_ENABLED) {
            // Also requires the device to allow debug level for this tag.
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, message);
            }
        }
    }

    private LogUtils() {
    }
}
