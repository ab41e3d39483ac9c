/*
 * Main screen listing Bluetooth devices and starting BatteryService for them. onStart registers
 * with EventBus and checks permissions. Once every permission is granted, populateDevices attaches
 * an empty adapter, starts the service when Bluetooth is on, and posts an EmptyEvent. Device rows
 * then arrive as DeviceListEvents on the main thread and replace the adapter's contents. A row tap
 * restarts the service with that device under "device.extra". The drawer leads to settings,
 * sharing, a Bluetooth reset, info and donate. onStop unregisters, so list updates reach this
 * screen only between onStart and onStop.
 */
package com.zenvenia.baton;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.zenvenia.baton.event.DeviceListEvent;
import com.zenvenia.baton.event.EmptyEvent;
import com.zenvenia.baton.model.DeviceInfo;
import com.zenvenia.baton.model.DeviceListAdapter;
import com.zenvenia.baton.service.BatteryService;
import com.zenvenia.baton.service.DevicePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read by populateDevices and the event handler, so both depend on
     * onCreate having run.
     */
    private AdapterView deviceList;

    private void startBatteryService(BluetoothDevice device){
        // On API 26 and up the service must be started as a foreground service, which then has to
        // call startForeground promptly; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(MainActivity.this, BatteryService.class).putExtra("device.extra", device));
        } else {
            startService(new Intent(MainActivity.this, BatteryService.class).putExtra("device.extra", device));
        }
    }



    /**
     * Clears the stored BLE devices, stops discovery and turns the adapter off, then a new Timer
     * turns it back on 2000 ms later on the timer's own thread.
     */
    private void resetBluetooth() {
        DevicePreferences preferences = new DevicePreferences(this);
        preferences.clearBleDevices();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothManager.getAdapter().cancelDiscovery();
        bluetoothManager.getAdapter().disable();

        // disable() returns before the adapter is off, so enable() waits out the delay instead of
        // following at once.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothManager.getAdapter().enable();
            }
        }, 2000);
        CustomEvent event = new CustomEvent("Reset BT");
        Answers.getInstance().logCustom(event);
    }

    /**
     * Any exception is swallowed; the share is logged only when startActivity returned without
     * throwing.
     */
    private void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name_share));
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.app_url));
            startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share_to)));
            Answers.getInstance().logShare(new ShareEvent().putMethod("fromApp"));
        } catch (Exception ignored){ }
    }

    /**
     * EasyPermissions calls this method again once every permission of request 1231 is granted, so
     * the annotation and the request code below must match.
     */
    @AfterPermissionGranted(1231)
    private void checkPermissions() {
        String[] perms = {
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE
        };
        // With all six granted the list is built now; otherwise the user is asked with a
        // rationale, and the answer comes back through onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(this, perms)) {
            populateDevices();
        } else {
            EasyPermissions.requestPermissions(this, this.getString(R.string.permissions), 1231, perms);
        }
    }

    private void populateDevices() {
        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device with no Bluetooth adapter gets a dialog that cannot be cancelled, and its only
        // button finishes the activity.
        if (bluetoothManager.getAdapter() == null) {
            CustomEvent event = new CustomEvent("No BT");
            Answers.getInstance().logCustom(event);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_bt))
                    .setCancelable(false)
                    .setPositiveButton("Ok.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.create().show();
        } else {
            // The adapter starts empty and the empty view is shown until a DeviceListEvent fills
            // it.
            ArrayList<DeviceInfo> devices = new ArrayList<>();
            DeviceListAdapter adapter = new DeviceListAdapter(this, R.layout.row, devices);
            deviceList.setAdapter(adapter);
            deviceList.setEmptyView(findViewById(R.id.empty_list_view));
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                    // The tapped row's DeviceInfo supplies the device passed to BatteryService.
                    DeviceInfo info = (DeviceInfo) deviceList.getItemAtPosition(pos);
                    startBatteryService(info.getDevice());
                }
            });

            // If Bluetooth is on, the service starts without a device extra and an EmptyEvent is
            // posted. If it is off, only enabling is attempted, with any failure ignored, and no
            // service is started in this call.
            if (bluetoothManager.getAdapter().isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, BatteryService.class));
                } else {
                    startService(new Intent(this, BatteryService.class));
                }
                EventBus.getDefault().post(new EmptyEvent());
            } else {
                try {
                    bluetoothManager.getAdapter().enable();
                } catch(Exception ignored){ }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryListDataChangedEvent(DeviceListEvent event) {
        // The cast relies on populateDevices having set a DeviceListAdapter; ThreadMode.MAIN
        // delivers this on the UI thread, as the adapter requires.
        DeviceListAdapter adapter = (DeviceListAdapter) deviceList.getAdapter();
        // Without this, clear() lays the list out empty, so every row is inflated anew and its
        // ignore box posts a DeviceIgnoredEvent that reads each connected device again, endlessly.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        List<DeviceInfo> devices = event.getDevices();
        adapter.addAll(devices);
        // One notification after clear and addAll redraws the list once with the new rows.
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fabric starts before anything else, so the Answers calls made later by this activity
        // have a kit to log to.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        deviceList = (ListView) findViewById(R.id.listView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle follows drawer open and close, and syncState sets its icon to the current
        // drawer state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // The drawer is closed before acting on the chosen item.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);

                int id = menuItem.getItemId();
                if (id == R.id.nav_settings) {
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                } else if (id == R.id.nav_share) {
                    shareApp();
                } else if (id == R.id.nav_reset) {
                    resetBluetooth();
                } else if (id == R.id.nav_info) {
                    Answers.getInstance().logContentView(new ContentViewEvent().putContentName("info").putContentType("info"));
                    startActivity(new Intent(MainActivity.this, InfoActivity.class));
                } else if (id == R.id.nav_donate) {
                    startActivity(new Intent(MainActivity.this, DonateActivity.class));
                }
                // Returning false leaves the tapped item unmarked as selected in the drawer.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to the permissions helper
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before checkPermissions makes sure a DeviceListEvent caused by
        // populateDevices can already reach this activity.
        EventBus.getDefault().register(this);
        checkPermissions();
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the register in onStart; EventBus throws if the same
        // subscriber registers twice.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
