package com.zenvenia.baton.event;

import com.zenvenia.baton.model.DeviceInfo;

/**
 * Posted when the ignore checkbox of a device in the list view changes
 */
public class DeviceIgnoredEvent {
    private DeviceInfo device;

    /**
     * Carries the same DeviceInfo the list shows, with its ignored flag already updated.
     */
    public DeviceIgnoredEvent(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }

    public DeviceInfo getDevice() {
        return device;
    }
}
