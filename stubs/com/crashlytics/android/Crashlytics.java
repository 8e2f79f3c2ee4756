// Stand-in for the Crashlytics crash reporting service, which is not served here: exceptions are
// only printed.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {

    public static void logException(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static class Builder {
        /**
         * The core kit is ignored here; Crashlytics would use its settings.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
