package com.zenvenia.baton.event;

import android.bluetooth.BluetoothDevice;

/**
 * Posted when a Bluetooth device gets connected
 */
public class DeviceConnectedEvent {
    /**
     * There is no getter, so the device is readable only within this package.
     */
    BluetoothDevice device;

    public DeviceConnectedEvent(BluetoothDevice deviceInfo) {
        device = deviceInfo;
    }
}
