package com.zenvenia.baton.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvenia.baton.model.DeviceInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes device lists and notification settings in the default shared preferences; every
 * write uses a synchronous commit.
 */
public class DevicePreferences {
    private Context context;

    public DevicePreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /***
     * Get ignored devices
     * @return ignored list
     */
    public Set<String> getIgnoredDevices() {
        // The returned set must not be modified; copy it before changing it, as addBleDevice
        // does.
        return getPreferences().getStringSet("devices.ignored", new HashSet<String>());
    }

    public void addBleDevice(DeviceInfo deviceInfo) {
        // copy, the set returned by the preferences must not be modified
        Set<String> devices = new HashSet<String>(getBleDevices());
        // Addresses are stored, so the same device is kept once.
        if (!devices.contains(deviceInfo.getDevice().getAddress())) {
            devices.add(deviceInfo.getDevice().getAddress());
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet("devices.lesm", devices);
        editor.commit();
    }

    /**
     * Set ignored devices
     * @param devices ignored list
     */
    public void setIgnoredDevices(Set<String> devices) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet("devices.ignored", devices);
        editor.commit();
    }

    /**
     * Get BLE devices
     * @return BLE list
     */
    public Set<String> getBleDevices() {
        return getPreferences().getStringSet("devices.lesm", new HashSet<String>());
    }

    public void clearBleDevices() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Stores an empty set instead of removing the key, so getBleDevices returns an empty set
        // either way.
        editor.putStringSet("devices.lesm", new HashSet<String>());
        editor.commit();
    }

    /**
     * Is show notifications for battery charge
     * @return boolean (true - show, false - don't show)
     */
    public boolean isShowNotification() {
        return getPreferences().getBoolean("notification_show", true);
    }

    /**
     * Charge threshold for showing the notification
     * @return threshold
     */
    public int getNotificationShowUnder() {
        // With the default of 100 the threshold is the top of the 0-100 range.
        return getPreferences().getInt("notification_show_under", 100);
    }

    /**
     * Is notification can be manually closed by user
     * @return boolean flag
     */
    public boolean isNotificationCloseable() {
        return getPreferences().getBoolean("notification_closeable", true);
    }

    /**
     * Is notification closed when disconnect
     * @return boolean flag
     */
    public boolean isCloseOnDisconnect() {
        return getPreferences().getBoolean("notification_close_on_disconnect", false);
    }

    /**
     * Show toast or not
     * @return boolean flag
     */
    public boolean isShowToast() {
        return getPreferences().getBoolean("notification_show_toast", true);
    }

    /**
     * Sync frequency
     * @return integer
     */
    public int getSyncFrequency() {
        // Stored as a string; a non-numeric value throws NumberFormatException here.
        return Integer.parseInt(getPreferences().getString("sync_frequency", "180"));
    }
}
