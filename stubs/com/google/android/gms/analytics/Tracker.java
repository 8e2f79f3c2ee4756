// Stand-in for the Google Analytics tracker: it sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /**
     * Values set here are dropped.
     */
    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
