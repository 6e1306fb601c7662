// Stand-in for the Fabric kit loader: not the real library. It starts nothing and sends nothing;
// it only writes to the log which kits the app asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Kit " + kit.getClass().getSimpleName() + " requested; nothing is reported from here");
        }
    }
}
