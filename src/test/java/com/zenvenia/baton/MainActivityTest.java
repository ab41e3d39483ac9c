package com.zenvenia.baton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Exercises MainActivity through the shared setup: the device list it fills once the service
 * posts, the permission flow with a rationale, the no-Bluetooth and adapter-off starts, the ignore
 * box and the drawer items. Tests read state only after the main looper has been idled, directly
 * or through a helper, so that work posted to it has run.
 */
public class MainActivityTest extends AppTest {

    @Test
    public void listsBothPairedDevicesOnceTheServicePostsItsList() {
        pair(band(), headset());
        List<String> rows = rows(startApp());
        // The bonded set is a HashSet, so rows come in no fixed order and are sorted before
        // comparing.
        Collections.sort(rows);
        // Before any read both rows have empty battery text, and the band's description is empty
        // too.
        assertEquals(Arrays.asList("Jabra Talk | Гарнитура | ", "MI Band 2 |  | "), rows);
    }

    @Test
    public void asksForPermissionsWithRationaleAndFillsListOnceGranted() {
        pair(band());
        // Makes the activity show its rationale dialog for coarse location before it requests
        // permissions.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the rationale alone starts no service; the service intent is sent only after
        // the permission result grants them.
        assertNull(shadowOf(app).getNextStartedService());
        grantPermissions(activity);
        startService(shadowOf(app).getNextStartedService());
        assertEquals(1, rows(activity).size());
    }

    @Test
    public void withoutBluetoothTheOnlyButtonOfTheNoBtDialogClosesTheScreen() {
        // Makes the shadow report Bluetooth as unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        grantPermissions(activity);
        // Read after the permission result, when the no-Bluetooth dialog is the latest dialog
        // shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_bt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen stays open until the button is pressed.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheAdapterOffAsksToEnableItAndStartsNoService() {
        shadowOf(adapter).setEnabled(false);
        grantPermissions(Robolectric.setupActivity(MainActivity.class));
        // The shadow adapter is on right after the permission result with no wait, so the
        // activity's request to enable it has already taken effect.
        assertTrue(adapter.isEnabled());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ignoreBoxSavesTheIgnoredSetStrikesTheRowAndStopsReads() {
        pair(headset());
        MainActivity activity = startApp();
        CheckBox ignore = row(activity, 0).findViewById(R.id.ignore);
        // The box starts checked; clicking it unchecks it and stores the device's address as the
        // only member of devices.ignored.
        assertTrue(ignore.isChecked());
        ignore.performClick();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(Collections.singleton("00:1D:43:00:00:02"),
                preferences.getStringSet("devices.ignored", null));

        // A tap on the ignored row still sends a service intent, which is delivered; the row is
        // then struck through and its progress bar stays hidden.
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        deliverNextStartedService();
        View row = row(activity, 0);
        TextView name = row.findViewById(R.id.deviceName);
        assertNotEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void drawerOpensSettingsSharesResetsBluetoothAndOpensInfoAndDonate() throws InterruptedException {
        pair(band());
        MainActivity activity = startApp();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.nav_share, 0);
        // Share goes through a chooser whose EXTRA_INTENT holds the text intent carrying the app's
        // URL string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_url), share.getStringExtra(Intent.EXTRA_TEXT));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeds devices.lesm so that the reset can be seen clearing it.
        preferences.edit().putStringSet("devices.lesm", Collections.singleton("C8:0F:10:00:00:01")).commit();
        menu.performIdentifierAction(R.id.nav_reset, 0);
        assertTrue(preferences.getStringSet("devices.lesm", null).isEmpty());
        // Reset turns the adapter off at once and back on later, so the loop polls without idling
        // the looper, up to 50 times 100 ms, for it to come back.
        assertFalse(adapter.isEnabled());
        for (int i = 0; i < 50 && !adapter.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(adapter.isEnabled());

        menu.performIdentifierAction(R.id.nav_info, 0);
        assertEquals(InfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_donate, 0);
        assertEquals(DonateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
