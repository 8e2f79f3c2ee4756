// Stand-in for the Google Analytics hit builders: they collect a hit's parameters in a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> parameters = new HashMap<>();

        public EventBuilder set(String key, String value) {
            parameters.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return parameters;
        }
    }

    public static class ScreenViewBuilder {
        /**
         * Always empty here, while the library's screen view hit carries its hit type.
         */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
