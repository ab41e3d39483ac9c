package com.zenvenia.baton.event;

import com.zenvenia.baton.model.DeviceInfo;

/**
 * Eventbus event carrying a single device
 */
public class DeviceEvent {
    DeviceInfo device;

    /**
     * Stores the reference as given; nothing is copied or checked for null.
     */
    public DeviceEvent(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }

    public DeviceInfo getDevice() {
        return device;
    }
}
