// Stand-in for the Appodeal ad network's permission helper: not the real library.
package com.appodeal.ads.utils;

public class PermissionsHelper {
    public interface AppodealPermissionCallbacks {
        void writeExternalStorageResponse(int result);

        void accessCoarseLocationResponse(int result);
    }
}
