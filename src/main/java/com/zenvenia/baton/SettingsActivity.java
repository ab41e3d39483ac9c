/*
 * Settings screen built on DelegatePreferenceActivity, with its headers loaded from pref_headers
 * and shown two-pane on extra-large screens. Each header opens one of three fragments, which load
 * their own XML. The general and data-sync fragments bind some keys to summaryUpdater. That
 * listener rewrites a preference's summary from its value and posts a PreferenceEvent on every
 * change, including the first call made at bind time. isValidFragment restricts which fragment
 * classes can be opened. The up button leads to MainActivity from the top-level screen and to a
 * new SettingsActivity otherwise.
 */
package com.zenvenia.baton;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zenvenia.baton.event.PreferenceEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends DelegatePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar comes from the AppCompat delegate and may be null, hence the check.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isXLargeScreen(Context context) {
        // Only the size bits are kept and compared: size 4 (xlarge) gives true, while size 3
        // (large) gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public boolean onIsMultiPane() {
        // On true, the header list and the chosen fragment are shown side by side.
        return isXLargeScreen(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must be non-null, since toString is called on it.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The stored value is mapped to its display entry. For example, a value found at
                // index 2 of the entry values shows entries[2], and a value not in the list gives
                // -1, which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty value means silent. Otherwise the URI's ringtone title is shown, or
                // nothing if the ringtone cannot be resolved.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    android.media.Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                preference.setSummary(stringValue);
            }

            // The event is posted for every change and also at bind time, so subscribers get one
            // event for each bound preference as its fragment is created.
            EventBus.getDefault().post(new PreferenceEvent(preference));

            // Returning true lets the new value be stored.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    private static void bindSummaryUpdater(Preference preference) {
        // The key must exist in the loaded XML and hold a String, since getString throws on other
        // types; a missing key yields "" for the first summary.
        preference.setOnPreferenceChangeListener(summaryUpdater);
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before creating a fragment named in an intent, so any new
        // fragment class must be added to this list or it will be refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Lets the fragment take part in the options menu.
            setHasOptionsMenu(true);

            // Bind the summaries of these preferences to their values.
            bindSummaryUpdater(findPreference("example_text"));
            bindSummaryUpdater(findPreference("example_list"));
        }
    }

    /**
     * This fragment shows notification preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);
        }
    }

    /**
     * This fragment shows data and sync preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);

            // Bind the summary of this preference to its value.
            bindSummaryUpdater(findPreference("sync_frequency"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Handle the up button
            Intent parentActivityIntent;
            // The top-level title leads back to MainActivity. Any other title starts a new
            // SettingsActivity on top, and nothing is finished here.
            if (this.getTitle().equals(getString(R.string.title_activity_setting))){
                parentActivityIntent = new Intent(this, MainActivity.class);
            } else {
                parentActivityIntent = new Intent(this, SettingsActivity.class);
            }

            startActivity(parentActivityIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
