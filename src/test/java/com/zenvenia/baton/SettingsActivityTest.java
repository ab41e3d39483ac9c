/*
 * Drives SettingsActivity: Up from the header list goes to MainActivity, each header opens its
 * fragment, and Up from a fragment comes back to the header list. A Posted subscriber on the
 * default EventBus records the key of every PreferenceEvent, so the test can check which
 * preferences announce their values as they are bound and changed.
 */
package com.zenvenia.baton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.zenvenia.baton.event.PreferenceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTest {

    /**
     * Registered on EventBus.getDefault(), which AppTest clears after each test.
     */
    public static class Posted {
        final List<String> keys = new ArrayList<>();

        @Subscribe
        public void onPreference(PreferenceEvent event) {
            keys.add(event.getPreference().getKey());
        }
    }

    /**
     * Taps the header, as a user would: its fragment replaces the header list, and Up from it
     * goes back to the header list.
     */
    private PreferenceFragment open(SettingsActivity settings, PreferenceActivity.Header header, int position) {
        settings.onHeaderClick(header, position);
        // Runs the header's fragment transaction now, so the fragment is attached before the Up
        // click and the lookup below.
        settings.getFragmentManager().executePendingTransactions();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The opened fragment is taken as the first one the fragment manager holds.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void headersOpenTheirFragmentsWithBoundSummariesAndUpGoesBackALevel() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(3, headers.size());

        PreferenceFragment general = open(settings, headers.get(0), 0);
        assertEquals("Example", general.findPreference("example_text").getSummary());
        assertEquals("All devices", general.findPreference("example_list").getSummary());

        PreferenceFragment notifications = open(settings, headers.get(1), 1);
        assertEquals(4, notifications.getPreferenceScreen().getPreferenceCount());

        Preference sync = open(settings, headers.get(2), 2).findPreference("sync_frequency");
        assertEquals("3 hours", sync.getSummary());
        // Calls the bound change listener directly with "7"; the summary then becomes null, and
        // the call posts one more event.
        sync.getOnPreferenceChangeListener().onPreferenceChange(sync, "7");
        assertNull(sync.getSummary());

        // Keys arrive in binding order; sync_frequency appears twice, once when bound and once for
        // the change, and the notifications fragment posts none.
        assertEquals(Arrays.asList("example_text", "example_list", "sync_frequency", "sync_frequency"), posted.keys);
    }
}
