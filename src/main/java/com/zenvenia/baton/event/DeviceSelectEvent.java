/*
 * Holds one DeviceInfo given at construction and returns that same reference from getDevice.
 */
package com.zenvenia.baton.event;

import com.zenvenia.baton.model.DeviceInfo;

public class DeviceSelectEvent {
    DeviceInfo device;

    public DeviceSelectEvent(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }

    public DeviceInfo getDevice() {
        return device;
    }
}
