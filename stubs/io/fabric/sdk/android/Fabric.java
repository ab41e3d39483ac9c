// Stand-in for the Fabric SDK, which no registry serves: it only writes to the log that it started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /**
     * Takes one Crashlytics and returns nothing, whereas Fabric.with takes any number of kits and
     * returns the Fabric instance.
     */
    public static void with(Context context, Crashlytics kit) {
        Log.i("Fabric", "Started with " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
    }
}
