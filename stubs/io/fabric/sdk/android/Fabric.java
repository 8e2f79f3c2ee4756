// Stand-in for the Fabric SDK that starts the Crashlytics kit, which is not served here: it only
// remembers that it was started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean initialized;

    public static class Kit {
    }

    /**
     * The kits are ignored here; Fabric would start each one.
     */
    public static synchronized void with(Context context, Kit... kits) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
