// Part of the Answers stand-in: a screen the user opened.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    public ContentViewEvent() {
        super("Content view");
    }

    public ContentViewEvent putContentName(String name) {
        return put("contentName", name);
    }

    public ContentViewEvent putContentType(String type) {
        return put("contentType", type);
    }
}
