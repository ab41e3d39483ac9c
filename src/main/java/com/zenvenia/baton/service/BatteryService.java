/*
 * Foreground Android service that keeps a list of Bluetooth devices, reads their battery levels,
 * and reports the results as notifications and EventBus events. On creation it fills the list from
 * bonded devices, GATT probes, the headset profile and connected GATT devices. Later reads come
 * from start intents, from a periodic task below Android O, and from retries after GATT errors.
 * measure picks a GATT or classic BatteryReader, arms a per-device Timer as a timeout and starts
 * the read. The reader reports back through measureListener, whose events are handled by the
 * @Subscribe methods. One read-write lock guards the device list and is taken around changes to
 * each entry's read state.
 */
package com.zenvenia.baton.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenvenia.baton.R;
import com.zenvenia.baton.event.DeviceDisconnectedEvent;
import com.zenvenia.baton.event.DeviceIgnoredEvent;
import com.zenvenia.baton.event.DeviceRemovedEvent;
import com.zenvenia.baton.event.DeviceEvent;
import com.zenvenia.baton.event.DeviceListEvent;
import com.zenvenia.baton.event.DeviceSelectEvent;
import com.zenvenia.baton.event.DeviceUpdateEvent;
import com.zenvenia.baton.event.EmptyEvent;
import com.zenvenia.baton.event.PreferenceEvent;
import com.zenvenia.baton.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BatteryService extends Service {

    private static final String TAG = "BatteryService";

    /**
     * The Bluetooth base UUID with the short ids of the Headset and Handsfree profiles.
     */
    public static final UUID HEADSET_SERVICE_UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDSFREE_SERVICE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    /**
     * Result codes of a battery read; 0 is success.
     */
    public static final int SUCCESS_CLOSE = 0;
    public static final int CONNECTION_FAILED = 1;
    public static final int CONNECTION_CANCELED_TIMEOUT = 2;
    public static final int ERROR_GATT_INTERNAL = 3;
    public static final int ERROR_GATT_NO_BATTERY_SERVICE = 4;
    public static final int ERROR_GATT_NO_BATTERY_CHAR = 5;
    public static final int ERROR_NO_BT = 6;
    public static final int ERROR_BT_IS_OFF = 7;
    public static final int ERROR_DEVICE_NOT_BOUNDED = 8;
    public static final int ERROR_CREATE_CONNECTION = 9;
    public static final int ERROR_READ_WRITE = 10;

    /**
     * Guards devices and the entry fields that mark a read in progress. Because the lock is
     * reentrant, a thread holding the write lock may call measure and findOrAddDevice, which take
     * the write lock or the read lock again. A read lock can't be upgraded to the write lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private DevicePreferences settings;
    /**
     * Null until loadDevices fills it. It is volatile so that the unlocked null check there sees a
     * list published by another thread.
     */
    private volatile List<DeviceInfo> devices;
    /**
     * Created only below Android O, and replaced each time scheduleRefresh runs.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * The headset profile proxy of checkHfpDevices, closed when the service is destroyed.
     */
    private BluetoothProfile headsetProxy;

    /**
     * Receives the results of every reader. A device's unknown flag stays true while its read
     * runs. Success and error each end the read: they set the flag back to false, cancel the
     * timeout Timer and post the event that the handlers below act on.
     */
    private BatteryMeasureListener measureListener = new BatteryMeasureListener() {
        @Override
        public void onMeasureStart(DeviceInfo device) {
        }

        @Override
        public void onMeasureSuccess(DeviceInfo device, int batteryLevel) {
            Log.d(TAG, "Measured battery level: " + device.getName() + ", " + batteryLevel);
            lock.writeLock().lock();
            try {
                cancelTimer(device);
                device.setLevel(batteryLevel);
                device.setProgress(0);
                device.setUnknown(false);
                device.setConnected(true);
                if (device.isBleDevice()) {
                    device.markBleDetected();
                    settings.addBleDevice(device);
                }
            } finally {
                lock.writeLock().unlock();
            }
            // DeviceEvent reaches onBatteryLevelEvent, which shows or cancels the device's level
            // notification.
            EventBus.getDefault().post(new DeviceEvent(device));
            DeviceIcons.reportRead(getApplicationContext(), device, SUCCESS_CLOSE);
        }

        @Override
        public void onMeasureError(DeviceInfo device, int errorCode) {
            Log.d(TAG, "Error measure battery: " + device.getName());
            lock.writeLock().lock();
            try {
                // As on success, the timeout of the read that ended is cancelled; a read started
                // again below gets a timer of its own.
                cancelTimer(device);
                device.setLevel(-1);
                device.setProgress(0);
                device.setUnknown(false);
                // For these three GATT failures the device is treated as not low-energy and read
                // again at once. unknown was cleared just above, so measure's guard lets the retry
                // through, and measure can take the write lock again because it is reentrant.
                // Example: a GATT read that fails with code 4 clears lowEnergy, and measure then
                // chooses a reader afresh.
                if (errorCode == ERROR_GATT_INTERNAL || errorCode == ERROR_GATT_NO_BATTERY_CHAR
                        || errorCode == ERROR_GATT_NO_BATTERY_SERVICE) {
                    device.setLowEnergy(false);
                    measure(device.getDevice());
                }
            } finally {
                lock.writeLock().unlock();
            }
            // DeviceUpdateEvent reaches onBatteryMeasureFailedEvent, which cancels the device's
            // notification. It is posted even when a retry was just started above.
            EventBus.getDefault().post(new DeviceUpdateEvent(device));
            DeviceIcons.reportRead(getApplicationContext(), device, errorCode);
        }

        @Override
        public void onMeasureProgress(DeviceInfo device, int progress) {
            Log.d(TAG, "Progress measure battery: " + device.getName() + ", " + progress);
            // Set without the lock. The DeviceSelectEvent makes onBatteryProgressEvent draw a
            // progress notification.
            device.setProgress(progress);
            EventBus.getDefault().post(new DeviceSelectEvent(device));
        }
    };

    /**
     * Each read gets a new reader that shares measureListener; the device argument is only logged.
     */
    private BatteryReader createGattReader(final DeviceInfo device) {
        Log.d(TAG, "Gatt bluetoothBatteryDevice: " + device.getName());
        return new GattBatteryReader(getApplicationContext(), measureListener);
    }

    private BatteryReader createClassicReader(DeviceInfo device) {
        Log.d(TAG, "Classic bluetoothBatteryDevice: " + device.getName());
        return new ClassicBatteryReader(getApplicationContext(), measureListener, settings.isShowToast());
    }

    /**
     * The null check is repeated under the write lock so that only one thread builds the list. The
     * GATT probes and the headset query finish later on Bluetooth callbacks, which add or update
     * entries through findOrAddDevice and measure.
     */
    private void loadDevices() {
        settings = new DevicePreferences(getApplicationContext());
        if (devices == null) {
            lock.writeLock().lock();
            try {
                if (devices == null) {
                    BluetoothManager bluetoothManager = getBluetoothManager();
                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    adapter.enable(); //How to enable without UI ?
                    devices = new ArrayList<>();
                    Set<String> ignored = settings.getIgnoredDevices();
                    Set<String> bleDevices = settings.getBleDevices();

                    //find already paired devices
                    for (BluetoothDevice bondedDevice : bluetoothManager.getAdapter().getBondedDevices()) {
                        // Each bonded device takes its ignored and BLE-detected marks from the
                        // addresses saved in settings, then gets a GATT probe.
                        DeviceInfo device = new DeviceInfo(bondedDevice);
                        devices.add(device);

                        if (ignored.contains(bondedDevice.getAddress())) {
                            device.setIgnored(true);
                        }
                        if (bleDevices.contains(bondedDevice.getAddress())) {
                            device.markBleDetected();
                        }

                        // Asynchronous: a device that answers with services is marked low-energy
                        // and is measured from the callback.
                        checkGatt(device.getDevice());
                    }

                    //find connected hfp devices
                    checkHfpDevices(bluetoothManager);

                    checkConnectedDevices(bluetoothManager);
                    postDeviceList();
                    scheduleRefresh();
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Opens a short GATT connection only to learn whether the device serves GATT. autoConnect
     * false makes this a direct connection attempt.
     */
    private void checkGatt(final BluetoothDevice device) {
        Log.d(TAG, "Try to check gatt for " + device.getName());
        device.connectGatt(BatteryService.this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "Has gatt for " + device.getName());
                    gatt.discoverServices();
                } else {
                    Log.d(TAG, "Has gatt, but not connected state(" + newState + ") for " + device.getName());
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The device may not be in the list yet, for example a new device from
                    // onStartCommand, so an entry is added if missing.
                    DeviceInfo deviceInfo = findOrAddDevice(device);
                    deviceInfo.setLowEnergy(true);
                    deviceInfo.setConnected(true);
                    measure(device);
                    Log.d(TAG, "Has gatt services for " + device.getName());
                } else {
                    Log.d(TAG, "Has gatt services, but not success state(" + status + ") for " + device.getName());
                }
                // The probe is done either way; the read opens a connection of its own.
                gatt.close();
            }
        });
    }

    private void checkHfpDevices(BluetoothManager manager) {
        Log.d(TAG, "Looking for HFP devices");
        manager.getAdapter().getProfileProxy(BatteryService.this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Kept so that onDestroy can close it; this listener ignores the profile
                // disconnecting.
                headsetProxy = proxy;
                for (BluetoothDevice dev : proxy.getConnectedDevices()) {
                    findOrAddDevice(dev).setConnected(true);
                    measure(dev);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * From Android O on, no periodic reads are scheduled. Below O the old scheduler is shut down
     * first so that two never run, and a frequency of 0 or less leaves none. Example: a frequency
     * of 30 measures connected and BLE devices 30 minutes after this call and every 30 minutes
     * after that.
     */
    private void scheduleRefresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (settings.getSyncFrequency() > 0) {
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The write lock, since measure() takes it and a read lock can't be upgraded.
                    lock.writeLock().lock();
                    try {
                        for (DeviceInfo device : devices) {
                            if (device.isConnected() || device.isBleDevice()) {
                                measure(device.getDevice());
                            }
                        }
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
            }, settings.getSyncFrequency(), settings.getSyncFrequency(), TimeUnit.MINUTES);
        }
    }

    /**
     * Starts one battery read. The unknown flag doubles as "read in progress": a device already
     * being read, or an ignored one, is skipped, so repeated requests don't start overlapping
     * reads. The flag is checked again under the write lock because another thread may have
     * started a read in between.
     */
    private void measure(BluetoothDevice dev) {
        final DeviceInfo deviceInfo = findOrAddDevice(dev);
        if (deviceInfo.isUnknown() || deviceInfo.isIgnored()) {
            return;
        }
        lock.writeLock().lock();

        try {
            if (!deviceInfo.isUnknown()) {
                // Progress starts at 5 and the level is cleared until a reader reports.
                deviceInfo.setProgress(5);
                deviceInfo.setLevel(-1);
                deviceInfo.setUnknown(true);
                EventBus.getDefault().post(new DeviceRemovedEvent(deviceInfo));

                // BLE reads time out after 15000 ms and classic reads after 35000 ms. A device
                // that is neither gets no reader.
                int timeoutDelay = 0;
                BatteryReader reader = null;
                if (deviceInfo.isBleDevice()) {
                    reader = createGattReader(deviceInfo);
                    timeoutDelay = 15000;
                } else if (deviceInfo.hasBatteryService()) {
                    reader = createClassicReader(deviceInfo);
                    timeoutDelay = 35000;
                }

                // The earlier timer is cancelled before the new one is stored, so each device has
                // at most one pending timeout. The timer is stored before reader.start, so a
                // callback's cancelTimer always finds it.
                if (reader != null) {
                    cancelTimer(deviceInfo);
                    Timer timer = new Timer();
                    deviceInfo.setTimer(timer);
                    final BatteryReader finalReader = reader;
                    timer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           // Checked first without the lock so that a read which
                                           // already ended returns quickly. It is checked again
                                           // under the lock because a callback may end the read in
                                           // between. On timeout the reader is stopped, the flag
                                           // cleared and the notification removed, but no event is
                                           // posted.
                                           if (!deviceInfo.isUnknown()) {
                                               return;
                                           }
                                           lock.writeLock().lock();
                                           try {
                                               if (deviceInfo.isUnknown()) {
                                                   finalReader.stop(deviceInfo);
                                                   deviceInfo.setUnknown(false);
                                                   cancelTimer(deviceInfo);
                                                   getNotificationManager().cancel(deviceInfo.getAddressHash());
                                               }
                                           } finally {
                                               lock.writeLock().unlock();
                                           }
                                       }
                                   }
                            , timeoutDelay);
                    reader.start(deviceInfo);
                } else {
                    // No reader applies, so the read ends at once and DeviceUpdateEvent clears the
                    // notification.
                    deviceInfo.setProgress(0);
                    deviceInfo.setUnknown(false);
                    EventBus.getDefault().post(new DeviceUpdateEvent(deviceInfo));
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void checkConnectedDevices(BluetoothManager bluetoothManager) {
        // Devices already connected as GATT servers are treated as low-energy and measured.
        for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
            DeviceInfo deviceInfo = findOrAddDevice(device);
            deviceInfo.setConnected(true);
            deviceInfo.setLowEnergy(true);
            measure(device);
        }

    }

    /**
     * Finds a device's entry by its BluetoothDevice and adds one if it is absent, so callers share
     * one DeviceInfo per device. The read-locked scan covers the common case. The write-locked
     * step checks again with DeviceInfo's equals, because another thread may add the device
     * between the two locks. Only the saved ignored addresses are applied to a new entry.
     */
    private DeviceInfo findOrAddDevice(BluetoothDevice device) {
        //find kinda devices
        lock.readLock().lock();
        try {
            for (DeviceInfo deviceInfo : devices) {
                if (device.equals(deviceInfo.getDevice())) {
                    return deviceInfo;
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        lock.writeLock().lock();
        DeviceInfo deviceInfo = new DeviceInfo(device);
        try {
            if (!devices.contains(deviceInfo)) {
                devices.add(deviceInfo);
                if (settings.getIgnoredDevices().contains(device.getAddress())) {
                    deviceInfo.setIgnored(true);
                }
            } else {
                // Another thread added it first: its entry is the one the list keeps.
                deviceInfo = devices.get(devices.indexOf(deviceInfo));
            }
        } finally {
            lock.writeLock().unlock();
        }
        return deviceInfo;
    }

    private void postDeviceList() {
        //post current devices
        lock.readLock().lock();
        try {
            // A copy, so subscribers get a snapshot that later changes to the list don't alter.
            EventBus.getDefault().post(new DeviceListEvent(new ArrayList<>(devices)));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Callers hold the write lock. purge drops the cancelled task, and clearing the field lets
     * measure store a new timer. When the timeout task calls this on its own Timer, that task
     * still finishes.
     */
    private void cancelTimer(DeviceInfo deviceInfo) {
        Timer timer = deviceInfo.getTimer();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            deviceInfo.setTimer(null);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * A start request with a device extra measures that device, and device.new first probes it for
     * GATT. Taps on the level notification built in onBatteryLevelEvent arrive here as well.
     * START_NOT_STICKY asks the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothDevice device = intent.getParcelableExtra("device.extra");
        if (device != null) {
            Log.d(TAG, "Request to measure device:" + device.toString());
            boolean isNewDevice = intent.getBooleanExtra("device.new", false);
            if (isNewDevice) {
                checkGatt(device);
            }
            measure(device);
        }
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onBatteryLevelEvent(DeviceEvent event) {
        final DeviceInfo device = event.getDevice();
        final int level = device.getLevel();
        Log.d(TAG, "Got battery level: " + level + ", for: " + device.getName());
        // A notification is shown only when the level is below the threshold. Example: with a
        // threshold of 20, a level of 15 shows "15%", while a level of 60 cancels any notification
        // for the device. The id is the device's address hash, so this notification replaces that
        // device's progress notification.
        if (settings.isShowNotification() && level < settings.getNotificationShowUnder()) {
            Intent intent = new Intent(this, BatteryService.class)
                    .putExtra("device.extra", device.getDevice());
            // The address hash serves as request code so that each device gets its own
            // PendingIntent. A tap restarts this service with that device, which measures it
            // again.
            PendingIntent pendingIntent = PendingIntent
                    .getService(this, device.getAddressHash(), intent, 0);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "baton_notification_001")
                            .setContentTitle(device.getName())
                            .setContentText(level + "%")
                            .setColor(getResources().getColor(R.color.colorPrimaryDark))
                            .setLargeIcon(DeviceIcons.loadBitmap(this, DeviceIcons.getDeviceIcon(device, true)))
                            .setSmallIcon(DeviceIcons.getBatteryIcon(level, true))
                            .setContentIntent(pendingIntent)
                            .setOngoing(!settings.isNotificationCloseable())
                            .setAutoCancel(!settings.isNotificationCloseable())
                    ;
            NotificationManager notificationManager = getNotificationManager();

            // Creating a channel with an existing id is allowed, and the system keeps the
            // importance the channel already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("baton_notification_001",
                        getResources().getString(R.string.notification_chnnl_baton),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getResources().getString(R.string.notification_chnnl_baton_descr));
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(device.getAddressHash(), mBuilder.build());
        } else {
            getNotificationManager().cancel(device.getAddressHash());
        }
        // EventBus runs this handler on the posting thread, which may be a reader's or a timer's
        // thread, so the toast is posted to the main looper.
        if (settings.isShowToast()) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BatteryService.this, device.getName() + " " + level + "%", Toast.LENGTH_LONG).show();
                }
            });
        }
        postDeviceList();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        loadDevices();
        EventBus.getDefault().register(this);
        // From Android O on, the foreground notification needs a channel, and on every version an
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("baton_notification_001",
                    getResources().getString(R.string.notification_chnnl_baton),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getResources().getString(R.string.notification_chnnl_baton_descr));
            getNotificationManager().createNotificationChannel(channel);
        }
        startForeground(1123412, new NotificationCompat.Builder(this, "baton_notification_001")
                .setSmallIcon(R.drawable.ic_bluetooth_white_24dp).build());
    }

    @Subscribe
    public void onDeviceSettingsChangedEvent(DeviceIgnoredEvent event) {
        // Rebuilds the stored ignored set from the flags on the list and replaces the saved set,
        // so the event's device must already carry its new flag. A connected device is then
        // measured again, and measure skips it if it is now ignored.
        Set<String> ignoredDevices = new HashSet<>(devices.size());
        lock.readLock().lock();
        try {
            for (DeviceInfo device : devices) {
                if (device.isIgnored()) {
                    ignoredDevices.add(device.getDevice().getAddress());
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        settings.setIgnoredDevices(ignoredDevices);
        postDeviceList();
        if (event.getDevice().isConnected()) {
            measure(event.getDevice().getDevice());
        }
    }

    @Subscribe
    public void onDeviceDisconnectedEvent(DeviceDisconnectedEvent event) {
        // Resets the entry to a disconnected state with no level. Clearing unknown lets the next
        // measure start a read.
        DeviceInfo device = findOrAddDevice(event.getDevice());
        lock.writeLock().lock();
        try {
            device.setConnected(false);
            device.setUnknown(false);
            device.setProgress(0);
            device.setLevel(-1);
        } finally {
            lock.writeLock().unlock();
        }
        // The notification is removed only when this setting is on; otherwise the last one stays
        // shown.
        if (settings.isCloseOnDisconnect()) {
            getNotificationManager().cancel(device.getAddressHash());
        }
        postDeviceList();
    }

    @Subscribe
    public void onBatteryProgressEvent(DeviceSelectEvent event) {
        DeviceInfo device = event.getDevice();
        Log.d(TAG, "Got battery progress: " + device.getProgress() + ", for: " + device.getName());
        // Shown whatever the level threshold, and ongoing while the read runs. The level
        // notification later replaces it under the same id.
        if (settings.isShowNotification()) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "baton_notification_001")
                            .setContentTitle(device.getName())
                            .setColor(getResources().getColor(R.color.colorPrimaryDark))
                            .setLargeIcon(DeviceIcons.loadBitmap(this, DeviceIcons.getDeviceIcon(device, true)))
                            .setSmallIcon(R.drawable.ic_battery_unknown_white_24dp)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setProgress(100, device.getProgress(), false);
            NotificationManager notificationManager = getNotificationManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("baton_notification_001",
                        getResources().getString(R.string.notification_chnnl_baton),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getResources().getString(R.string.notification_chnnl_baton_descr));
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(device.getAddressHash(), mBuilder.build());
        }
        postDeviceList();
    }

    @Subscribe
    public void onBatteryMeasureFailedEvent(DeviceUpdateEvent event) {
        // Reached for failed reads and for devices to which no reader applies.
        DeviceInfo device = event.getDevice();
        Log.d(TAG, "Got battery measure fail: " + device.getName());
        getNotificationManager().cancel(device.getAddressHash());
        postDeviceList();
    }

    @Subscribe
    public void onPreferenceChangedEvent(PreferenceEvent event) {
        lock.writeLock().lock();
        try {
            // the result of the key check is not acted upon
            "sync_frequency".equals(event.getPreference().getKey());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Subscribe
    public void onBatteryDataRequestEvent(EmptyEvent event) {
        postDeviceList();
    }

    @Override
    public void onDestroy() {
        // Once unregistered, no handler here runs while the scheduler and the headset proxy are
        // released.
        EventBus.getDefault().unregister(this);
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (headsetProxy != null) {
            getBluetoothManager().getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
        }
        if (settings.isShowToast()) {
            Toast.makeText(BatteryService.this, "Service stopped", Toast.LENGTH_LONG).show();
        }
    }
}
