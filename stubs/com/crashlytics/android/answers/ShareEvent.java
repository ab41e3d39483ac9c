// Part of the Answers stand-in: the app shared by the user.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {
    public ShareEvent() {
        super("Share");
    }

    public ShareEvent putMethod(String method) {
        return put("method", method);
    }
}
