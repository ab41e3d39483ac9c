/*
 * Wraps one DeviceInfo, readable only within the event package.
 */
package com.zenvenia.baton.event;

import com.zenvenia.baton.model.DeviceInfo;

public class DeviceRemovedEvent {
    DeviceInfo device;

    public DeviceRemovedEvent(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }
}
