// Stand-in for the Answers telemetry service, which is not served here: events are dropped.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
    }
}
