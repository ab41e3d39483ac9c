/*
 * Callbacks through which a reader reports a battery read: its start, its progress, the level on
 * success, or a BatteryService error code.
 */
package com.zenvenia.baton.service;

import com.zenvenia.baton.model.DeviceInfo;

public interface BatteryMeasureListener {
    void onMeasureStart(DeviceInfo device);

    void onMeasureSuccess(DeviceInfo device, int batteryLevel);

    void onMeasureError(DeviceInfo device, int errorCode);

    void onMeasureProgress(DeviceInfo device, int progress);
}
