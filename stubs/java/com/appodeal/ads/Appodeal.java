// Stand-in for the Appodeal ad network: not the real library. There is no ad network here: nothing
// is loaded or shown. show() writes the request to the log (tag "Appodeal"), reports the
// interstitial as shown to the callbacks, then, a moment later on the main thread, as closed.
package com.appodeal.ads;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appodeal.ads.utils.PermissionsHelper;

public class Appodeal {
    public static final String TAG = "Appodeal";
    private static boolean initialized;
    private static boolean writeExternalStorageCheck = true;
    private static InterstitialCallbacks interstitialCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        initialized = true;
        Log.i(TAG, "initialize: ad types " + adTypes + "; no ad network here, nothing is loaded");
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static boolean show(Activity activity, int adTypes) {
        if (!initialized) {
            Log.i(TAG, "show: ad types " + adTypes + " requested before initialize; nothing shown");
            return false;
        }
        Log.i(TAG, "show: interstitial requested (ad types " + adTypes + ")");
        final InterstitialCallbacks callbacks = interstitialCallbacks;
        if (callbacks != null) {
            callbacks.onInterstitialShown();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onInterstitialClosed();
                }
            });
        }
        return true;
    }

    public static void disableWriteExternalStoragePermissionCheck() {
        writeExternalStorageCheck = false;
    }

    /** Asks nothing: reports the permissions' current state to the callbacks. */
    public static void requestAndroidMPermissions(Activity activity, PermissionsHelper.AppodealPermissionCallbacks callbacks) {
        if (writeExternalStorageCheck) {
            callbacks.writeExternalStorageResponse(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
        callbacks.accessCoarseLocationResponse(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }
}
