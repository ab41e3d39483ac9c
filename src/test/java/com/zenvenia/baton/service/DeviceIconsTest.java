/*
 * Checks how DeviceIcons maps battery levels and devices to drawables. Levels are rounded to the
 * nearest ten and clamped at both ends, and true selects the white icon set, including through
 * DeviceInfo.getBatteryIcon. For devices, the Bluetooth class decides first and the name only
 * where the class gives no icon; name matches are case-sensitive.
 */
package com.zenvenia.baton.service;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.zenvenia.baton.AppTest;
import com.zenvenia.baton.R;
import com.zenvenia.baton.model.DeviceInfo;

import org.junit.Test;

public class DeviceIconsTest extends AppTest {

    @Test
    public void batteryIconRoundsToTheNearestTenthAndClampsOutOfRangeLevels() {
        // -5 and 4 both give the outline, 34 rounds down to 30, and 95 rounds up to full, as does
        // 250.
        assertEquals(R.drawable.battery_outline, DeviceIcons.getBatteryIcon(-5, false));
        assertEquals(R.drawable.battery_outline, DeviceIcons.getBatteryIcon(4, false));
        assertEquals(R.drawable.battery_30, DeviceIcons.getBatteryIcon(34, false));
        assertEquals(R.drawable.battery, DeviceIcons.getBatteryIcon(95, false));
        assertEquals(R.drawable.battery, DeviceIcons.getBatteryIcon(250, false));
        assertEquals(R.drawable.ic_battery_50_white_24dp, DeviceIcons.getBatteryIcon(50, true));
        // DeviceInfo gives the same icon once its level is set.
        DeviceInfo band = new DeviceInfo(band());
        band.setLevel(50);
        assertEquals(R.drawable.ic_battery_50_white_24dp, band.getBatteryIcon(true));
    }

    private int icon(String name, int deviceClass) {
        // The address ends in the name's length mod 10, so "KIA MOTORS", with 10 characters, gets
        // an address ending in 0.
        return DeviceIcons.getDeviceIcon(new DeviceInfo(
                device("00:00:00:00:00:0" + (name.length() % 10), name, BluetoothDevice.DEVICE_TYPE_CLASSIC, deviceClass)), false);
    }

    @Test
    public void deviceIconFollowsTheClassBeforeTheName() {
        int handsfree = BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;
        int uncategorized = BluetoothClass.Device.Major.UNCATEGORIZED;
        // With the handsfree class, only the uppercase maker name gives the car icon; in lowercase
        // it falls back to the speaker.
        assertEquals(R.drawable.car, icon("KIA MOTORS", handsfree));
        assertEquals(R.drawable.speaker, icon("kia motors", handsfree));
        // A class, even one given as the raw 1288, wins over the name "watch".
        assertEquals(R.drawable.headphones, icon("watch", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        assertEquals(R.drawable.google_controller, icon("watch", 1288));
        // With an uncategorized class the name decides: "Controller" wins over "Watch", and "MI1S"
        // matches only in uppercase.
        assertEquals(R.drawable.remote, icon("Watch Controller", uncategorized));
        assertEquals(R.drawable.watch, icon("Galaxy WATCH", uncategorized));
        assertEquals(R.drawable.heart_pulse, icon("MI1S", uncategorized));
        assertEquals(R.drawable.bluetooth, icon("mi1s", uncategorized));
    }
}
