/*
 * Carries a single DeviceInfo reference, stored as given and returned unchanged by getDevice.
 */
package com.zenvenia.baton.event;

import com.zenvenia.baton.model.DeviceInfo;

public class DeviceUpdateEvent {
    DeviceInfo device;

    public DeviceUpdateEvent(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }

    public DeviceInfo getDevice() {
        return device;
    }
}
