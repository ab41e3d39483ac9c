/*
 * Wraps one BluetoothDevice together with state kept alongside it: battery level, reading
 * progress, the connected, low-energy, ignored and unknown flags, and an optional Timer. Identity
 * comes from the wrapped device, since equals and hashCode both delegate to it, so two wrappers of
 * one device match in collections. Icons are looked up in DeviceIcons from this object or its
 * level, and the battery-service check scans the device's service UUIDs.
 */
package com.zenvenia.baton.model;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.zenvenia.baton.service.BatteryService;
import com.zenvenia.baton.service.DeviceIcons;

import java.util.Timer;

/**
 * Device model. Mostly storing bluetooth device + some aux attributes of our own
 */
public class DeviceInfo {
    private BluetoothDevice device;
    /**
     * Stays at -1 until setLevel stores a reading.
     */
    private int level = -1;
    private int progress = 0;
    private boolean unknown = false;
    private boolean connected = false;
    private boolean lowEnergy = false;
    private boolean ignored = false;
    private Timer timer;
    private boolean bleDetected = false;

    public DeviceInfo(BluetoothDevice btDevice) {
        device = btDevice;
    }

    /**
     * Getters and setters
     */

    public int getProgress() {
        return progress;
    }

    public int getBatteryIcon(boolean contentDescription) {
        return DeviceIcons.getBatteryIcon(getLevel(), contentDescription);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void setLevel(int level) {
        this.level = level;
        // Storing a level clears the unknown flag, so setUnknown(true) must come after any
        // setLevel call for the flag to stay set.
        this.unknown = false;
    }

    public void setUnknown(boolean state) {
        this.unknown = state;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLowEnergy(boolean energy) {
        this.lowEnergy = energy;
    }

    /**
     * Returns device name, or "UNKNOWN" if reading it from the bt device fails
     */
    public String getName() {
        try {
            return this.device.getName();
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    public void setConnected(boolean conn) {
        this.connected = conn;
    }

    /**
     * Returns icon according to device category (speaker/mouse/headset/etc.)
     */
    public int getDeviceIcon() {
        return DeviceIcons.getDeviceIcon(this, false);
    }

    public void setIgnored(boolean ignore) {
        this.ignored = ignore;
    }

    /**
     * Comparing devices
     * Devices are considered same if their Bluetooth devices are equal
     */
    @Override
    public boolean equals(Object device2) {
        if (device2 instanceof DeviceInfo) {
            // Only the wrapped BluetoothDevice counts here; level and flags play no part in
            // equality.
            return ((DeviceInfo) device2).getDevice().equals(this.getDevice());
        }
        return false;
    }

    public boolean isBleDevice() {
        // bleDetected has no reset, so once markBleDetected runs this stays true whatever
        // setLowEnergy later stores.
        return bleDetected || isLowEnergy();
    }

    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public boolean hasBatteryService() {
        // A null UUID array or any exception while reading the UUIDs both end in false.
        try {
            ParcelUuid[] uuids = this.device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    if (uuid.getUuid().equals(BatteryService.HANDSFREE_SERVICE_UUID)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same wrapped device that equals compares, so equal wrappers land in the same
        // hash bucket.
        return this.device.hashCode();
    }

    public boolean isUnknown() {
        return unknown;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getAddressHash() {
        // Hashes the address string rather than the device object, so the result may differ from
        // hashCode.
        return this.device.getAddress().hashCode();
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void markBleDetected() {
        bleDetected = true;
    }
}
