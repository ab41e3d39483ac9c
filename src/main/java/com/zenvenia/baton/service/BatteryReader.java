/*
 * Starts a battery read for one device, or stops it.
 */
package com.zenvenia.baton.service;

import com.zenvenia.baton.model.DeviceInfo;

public interface BatteryReader {
    void start(DeviceInfo deviceInfo);

    void stop(DeviceInfo deviceInfo);
}
