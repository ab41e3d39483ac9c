package com.zenvenia.baton.event;

import android.bluetooth.BluetoothDevice;

/**
 * Posted when a Bluetooth device gets disconnected
 */
public class DeviceDisconnectedEvent {
    /**
     * This is the raw platform device read from the disconnect broadcast, not a DeviceInfo.
     */
    BluetoothDevice device;

    public DeviceDisconnectedEvent(BluetoothDevice deviceInfo) {
        device = deviceInfo;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
