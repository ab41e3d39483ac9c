/*
 * Tests BatteryService end to end on shadowed GATT: each read makes a probe connection and then a
 * read connection, and the helpers answer them by index from the device's list of BluetoothGatt
 * objects. Results are checked where a user sees them: list rows, notifications keyed by the
 * address's hash code, toasts, saved preferences and the analytics log under "Answers". Error
 * paths cover a failed characteristic read, a GATT miss read again over the Handsfree link, a read
 * that never finishes, and connect and disconnect broadcasts.
 */
package com.zenvenia.baton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zenvenia.baton.AppTest;
import com.zenvenia.baton.MainActivity;
import com.zenvenia.baton.R;
import com.zenvenia.baton.event.DeviceUpdateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BatteryServiceTest extends AppTest {
    private static final String BAND = "C8:0F:10:00:00:01";

    /**
     * Takes characteristics as UUID, value pairs: even positions are UUIDs and odd ones their byte
     * arrays, so an odd count throws; each is readable and keeps its value for the shadow to
     * return.
     */
    static BluetoothGattService gattService(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i],
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue((byte[]) characteristics[i + 1]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * The level is stored as a single byte, e.g. 84 becomes {84}.
     */
    static BluetoothGattService battery(int level) {
        return gattService(GattBatteryReader.BATTERY_SERVICE_UUID,
                GattBatteryReader.BATTERY_LEVEL_UUID, new byte[]{(byte) level});
    }

    /**
     * The device's index-th GATT connection is made and finds the service.
     */
    static void connectGatt(BluetoothDevice device, int index, BluetoothGattService service) {
        // Indexes count every connectGatt made to this device, starting at 0 for the first.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(index);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection as made with GATT_SUCCESS, so discovery can find the service
        // added above; idling then runs what the callback posted.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The service's GATT probe finds the service, so the device is taken as low energy and read;
     * the read's connection finds it too.
     */
    static void readOverGatt(BluetoothDevice device, BluetoothGattService service) {
        // Index 0 is the probe and index 1 the read, and the same service answers both.
        connectGatt(device, 0, service);
        connectGatt(device, 1, service);
    }

    Notification notification(BluetoothDevice device) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the address's hash code, the id it is posted under; null
        // means none is shown.
        return shadowOf(manager).getNotification(device.getAddress().hashCode());
    }

    @Test
    public void readsLowEnergyDeviceOverGattAndATapReadsItAgain() {
        BluetoothDevice band = band();
        pair(band);
        MainActivity activity = startApp();
        readOverGatt(band, battery(84));

        assertEquals(Collections.singletonList("MI Band 2 | Соединено, 4.0+ LE | 84%"), rows(activity));
        // The probe's connection, index 0, is closed by the time the read has completed.
        assertTrue(shadowOf(shadowOf(band).getBluetoothGatts().get(0)).isClosed());
        Notification notification = notification(band);
        assertEquals("84%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_battery_80_white_24dp, notification.getSmallIcon().getResId());
        assertEquals("MI Band 2 84%", ShadowToast.getTextOfLatestToast());
        // The read saves the band's address as the only member of devices.lesm.
        assertEquals(Collections.singleton(BAND),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("devices.lesm", null));

        // A tap sends a service intent carrying the device under "device.extra"; a single further
        // connection, index 2, serves that read, with no second probe.
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        Intent tap = deliverNextStartedService();
        assertEquals(band, tap.getParcelableExtra("device.extra"));
        // The new value 30 replaces 84 in the row.
        connectGatt(band, 2, battery(30));
        assertEquals(Collections.singletonList("MI Band 2 | Соединено, 4.0+ LE | 30%"), rows(activity));
    }

    @Test
    public void serviceRunsInTheForegroundWithAChannelAndAnIcon() {
        pair(band());
        startApp();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification's channel must be registered with the manager.
        assertNotNull(manager.getNotificationChannel(foreground.getChannelId()));
        assertNotNull(foreground.getSmallIcon());
    }

    @Test
    public void failedCharacteristicReadIsAnErrorAndNotItsStaleValue() {
        BluetoothDevice band = band();
        pair(band);
        MainActivity activity = startApp();
        // A characteristic with no value gets no answer from the shadow: the test gives it.
        readOverGatt(band, gattService(GattBatteryReader.BATTERY_SERVICE_UUID, GattBatteryReader.BATTERY_LEVEL_UUID, null));
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(1);
        BluetoothGattCharacteristic level = gatt.getService(GattBatteryReader.BATTERY_SERVICE_UUID)
                .getCharacteristic(GattBatteryReader.BATTERY_LEVEL_UUID);
        // Gives the characteristic a value, 84, that a failed read must not show.
        level.setValue(new byte[]{84});
        // Delivers the read with an authentication failure status; the row stays without a level
        // and no notification is posted, so the status, not the stored value, decides.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, level, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        assertEquals(Collections.singletonList("MI Band 2 | Соединено, 4.0+ LE | "), rows(activity));
        assertNull(notification(band));
    }

    @Test
    public void gattReaderTriesCharacteristicsInOrderAndReadsAtTheirOffset() {
        BluetoothDevice first = device("C8:0F:10:00:00:03", "first", BluetoothDevice.DEVICE_TYPE_LE, 0x0704);
        BluetoothDevice second = device("C8:0F:10:00:00:04", "second", BluetoothDevice.DEVICE_TYPE_LE, 0x0704);
        pair(first, second);
        MainActivity activity = startApp();
        // The first device offers both characteristics and shows 50, so MI_BAND_BATTERY_UUID is
        // read before ALT_BATTERY_UUID.
        readOverGatt(first, gattService(GattBatteryReader.MI_BAND_SERVICE_UUID,
                GattBatteryReader.ALT_BATTERY_UUID, new byte[]{9, 70},
                GattBatteryReader.MI_BAND_BATTERY_UUID, new byte[]{50}));
        // With only ALT_BATTERY_UUID present, {9, 70} gives 70: that characteristic is read at
        // offset 1, not 0.
        readOverGatt(second, gattService(GattBatteryReader.MI_BAND_SERVICE_UUID,
                GattBatteryReader.ALT_BATTERY_UUID, new byte[]{9, 70}));
        List<String> rows = rows(activity);
        // Both devices are bonded in a HashSet, so rows are sorted before comparing.
        Collections.sort(rows);
        assertEquals(Arrays.asList("first | Соединено, 4.0+ LE | 50%", "second | Соединено, 4.0+ LE | 70%"), rows);
    }

    @Test
    public void gattErrorIsReadAgainAsClassic() throws Exception {
        BluetoothDevice dual = device(BAND, "Dual", BluetoothDevice.DEVICE_TYPE_DUAL, 0x0404,
                BatteryService.HANDSFREE_SERVICE_UUID);
        pair(dual);
        // The line given here, AT+BIEV=2,40, carries the level 40 that batteryLevel in
        // ProfileBatteryReader returns, matching the 40% awaited below.
        ClassicReadTest.headsetLink(dual, "AT+BIEV=2,40");
        MainActivity activity = startApp();
        // A service under a random UUID has no battery characteristic, so the GATT read fails and
        // the device is read again over the Handsfree link.
        readOverGatt(dual, gattService(UUID.randomUUID()));
        ClassicReadTest.awaitRows(activity, "Dual | Соединено, Гарнитура | 40%");
    }

    @Test
    public void readThatDoesNotFinishIsStoppedAtItsTimeout() throws InterruptedException {
        BluetoothDevice band = band();
        pair(band);
        MainActivity activity = startApp();
        // Only the probe is answered; the read's connection, index 1, never is, so the read can
        // end only at its timeout.
        connectGatt(band, 0, battery(84));
        assertNotNull(notification(band));
        assertEquals(Collections.singletonList("MI Band 2 | Соединено, 4.0+ LE | "), rows(activity));

        // Polls up to 200 times 100 ms, twenty seconds, for the timeout to remove the
        // notification.
        for (int i = 0; i < 200 && notification(band) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(notification(band));
        assertEquals(android.view.View.GONE, row(activity, 0).findViewById(R.id.progress).getVisibility());
        String event = answer("Read error");
        // The timeout reaches the analytics event as error code 2.
        assertTrue(event, event.contains("isError=true, errorCode=2, errorText=CONNECTION_CANCELED_TIMEOUT"));
    }

    public static class Settled {
        final List<DeviceUpdateEvent> events = new ArrayList<>();

        @Subscribe
        public void onSettled(DeviceUpdateEvent event) {
            events.add(event);
        }
    }

    @Test
    public void deviceWithNeitherReaderIsSettledAtOnce() {
        BluetoothDevice keyboard = device("00:1D:43:00:00:05", "Keys", BluetoothDevice.DEVICE_TYPE_CLASSIC, 0x0540);
        pair(keyboard);
        MainActivity activity = startApp();
        Settled settled = new Settled();
        // Registered after startApp, so only events caused by the tap below are counted.
        EventBus.getDefault().register(settled);
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        deliverNextStartedService();
        // A device with neither the LE type nor the Handsfree UUID gets exactly one update right
        // after the delivery, and it is no longer marked unknown.
        assertEquals(1, settled.events.size());
        assertEquals(keyboard, settled.events.get(0).getDevice().getDevice());
        assertTrue(!settled.events.get(0).getDevice().isUnknown());
    }

    @Test
    public void connectedBroadcastProbesAndReadsTheDeviceOneSecondLater() throws InterruptedException {
        BluetoothDevice band = band();
        pair(band);
        MainActivity activity = startApp();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, band));
        ShadowLooper.idleMainLooper();
        // Nothing starts at once; the service intent comes about a second later, so the loop polls
        // up to 30 times 100 ms.
        assertNull(shadowOf(app).peekNextStartedService());
        for (int i = 0; i < 30 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(100);
        }
        // The delivered intent flags the device as new under "device.new".
        assertTrue(deliverNextStartedService().getBooleanExtra("device.new", false));
        // Index 0 is the startup probe, left unanswered here; 1 and 2 are the probe and read for
        // the connect broadcast.
        connectGatt(band, 1, battery(55));
        connectGatt(band, 2, battery(55));
        assertEquals(Collections.singletonList("MI Band 2 | Соединено, 4.0+ LE | 55%"), rows(activity));
    }

    @Test
    public void disconnectedBroadcastResetsTheDeviceAndRemovesItsNotificationWhenSet() {
        BluetoothDevice band = band();
        pair(band);
        MainActivity activity = startApp();
        readOverGatt(band, battery(84));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notification_close_on_disconnect", true).commit();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, band));
        // The row keeps only its type text, losing its connection state and its level.
        assertEquals(Collections.singletonList("MI Band 2 | 4.0+ LE | "), rows(activity));
        assertNull(notification(band));
    }

    /**
     * The analytics event that starts with the given name, once the device-name lookup has ended.
     */
    static String answer(String name) throws InterruptedException {
        // Polls up to 100 times 100 ms, idling the main looper each round; returns an empty string
        // when no message matches, which makes the caller's contains assertions fail.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
                if (item.msg.startsWith(name)) {
                    return item.msg;
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void eachReadResultIsReportedWithTheDeviceAttributes() throws InterruptedException {
        BluetoothDevice band = band();
        pair(band);
        startApp();
        readOverGatt(band, battery(84));
        String event = answer("Read success");
        assertTrue(event, event.contains("bluetoothName=MI Band 2"));
        assertTrue(event, event.contains("isGATT=true"));
        assertTrue(event, event.contains("bluetoothType=DEVICE_TYPE_LE"));
        assertTrue(event, event.contains("bluetoothClassText=WEARABLE"));
        assertTrue(event, event.contains("bluetoothMac=" + BAND));
        assertTrue(event, event.contains("isSuccess=true"));
    }
}
