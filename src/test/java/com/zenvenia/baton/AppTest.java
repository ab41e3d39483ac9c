/*
 * Gives every test class a Robolectric setup of the shadowed adapter and the app. device builds
 * bonded shadow devices, pair turns the adapter on and sets its bonded list, and startApp launches
 * MainActivity, grants its permissions and creates BatteryService from the intent the activity
 * sent. The service field is set only by startService, so deliverNextStartedService needs startApp
 * or startService to have run first. row and rows read the list only after measuring and laying it
 * out, since ListView creates its row views on layout.
 */
package com.zenvenia.baton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvenia.baton.service.BatteryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's Bluetooth, played by Robolectric's shadows, and the app started on it as Android
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Null until startService runs.
     */
    protected ServiceController<BatteryService> service;

    /**
     * EventBus.getDefault() outlives a test in Robolectric's sandbox, and so would the subscribers
     * that a test leaves registered.
     */
    @After
    public void resetEventBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    protected BluetoothDevice device(String address, String name, int type, int deviceClass, UUID... uuids) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // BluetoothClass is built through its int constructor by reflection, as the SDK offers no
        // public way to create one; the int is passed as given.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        // With no UUIDs given, the device gets an empty array rather than none.
        ParcelUuid[] parcelUuids = new ParcelUuid[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            parcelUuids[i] = new ParcelUuid(uuids[i]);
        }
        shadowOf(device).setUuids(parcelUuids);
        return device;
    }

    protected BluetoothDevice band() {
        // A low-energy device with no service UUIDs.
        return device("C8:0F:10:00:00:01", "MI Band 2", BluetoothDevice.DEVICE_TYPE_LE, 0x0704);
    }

    protected BluetoothDevice headset() {
        // A classic device that, unlike band, lists BatteryService.HANDSFREE_SERVICE_UUID among
        // its UUIDs.
        return device("00:1D:43:00:00:02", "Jabra Talk", BluetoothDevice.DEVICE_TYPE_CLASSIC, 0x0404,
                BatteryService.HANDSFREE_SERVICE_UUID);
    }

    protected void pair(BluetoothDevice... devices) {
        shadowOf(adapter).setEnabled(true);
        // Replaces the bonded set on each call, so the devices of the last call are the only
        // paired ones.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Answers the activity's last permission request, code 1231, as a user who grants it.
     */
    protected static void grantPermissions(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1231, request.requestCode);
        // Permissions are granted in the shadow before the callback runs, so any permission check
        // the activity makes inside onRequestPermissionsResult sees them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(1231, request.requestedPermissions, granted);
    }

    /**
     * Launches MainActivity, answers its permission request as a user who grants it, and creates
     * BatteryService for the intent that MainActivity sends.
     */
    protected MainActivity startApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        grantPermissions(activity);
        // getNextStartedService removes the intent it returns, so later calls see only intents
        // sent after startup.
        startService(shadowOf(app).getNextStartedService());
        // The list shows its rows as soon as it has them.
        row(activity, 0);
        return activity;
    }

    protected void startService(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1; idling the main
        // looper then runs whatever was posted to it.
        service = Robolectric.buildService(BatteryService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands the running service the next intent that the app sent to it, as Android would.
     */
    protected Intent deliverNextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Every later delivery reuses start id 2.
        service.withIntent(intent).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    /**
     * The row at that position as the ListView lays the list out, recycling its row views.
     */
    protected static View row(MainActivity activity, int position) {
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listView);
        // Lays the list out as an exact 1080 by 1920 screen; rows that fall outside it get no
        // view, and getChildAt returns null for a position past the last laid-out row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /**
     * Each row of the device list as "name | description | battery text".
     */
    protected static List<String> rows(MainActivity activity) {
        // Lays the list out first, so the children counted below are current.
        row(activity, 0);
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.deviceName) + " | " + text(row, R.id.deviceDescription) + " | "
                    + text(row, R.id.batteryText));
        }
        return rows;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
