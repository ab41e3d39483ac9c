/*
 * Wraps a list of DeviceInfo. The constructor stores the given reference, so later changes to that
 * list show through getDevices.
 */
package com.zenvenia.baton.event;

import com.zenvenia.baton.model.DeviceInfo;

import java.util.List;

/**
 * Eventbus event carrying a list of devices
 */
public class DeviceListEvent {
    private List<DeviceInfo> devices;

    public DeviceListEvent(List<DeviceInfo> devicesList) {
        devices = devicesList;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }
}
