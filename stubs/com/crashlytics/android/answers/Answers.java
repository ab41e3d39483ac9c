// Stand-in for the Answers analytics service, which no registry serves: each event goes to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", event.toString());
    }
}
