/*
 * Wraps one android.preference.Preference, set at construction and read back through its getter,
 * with no setter.
 */
package com.zenvenia.baton.event;

import android.preference.Preference;

public class PreferenceEvent {
    private Preference preference;

    public PreferenceEvent(Preference preference) {
        this.preference = preference;
    }

    public Preference getPreference() {
        return preference;
    }
}
