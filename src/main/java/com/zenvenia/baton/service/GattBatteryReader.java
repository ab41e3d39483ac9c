/*
 * Reads a Bluetooth LE device's battery charge over GATT and reports each stage to a
 * BatteryMeasureListener. start first closes any earlier connection, then connects. The callbacks
 * chain connect, service discovery and a single characteristic read, and every path ends in
 * finishRead, which closes the connection and reports the result code. Progress is reported at 20,
 * 40, 60 and 80 as each step is reached. The reader keeps one connection in the gatt field, which
 * start, the callbacks and stop all share, so stop cancels whatever start opened last.
 */
package com.zenvenia.baton.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.zenvenia.baton.model.DeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GattBatteryReader implements BatteryReader {
    private Context context;
    private BatteryMeasureListener listener;
    /**
     * Connection from the latest start. finishRead closes it, and start calls finishRead first, so
     * an earlier connection is released before a new one opens.
     */
    private BluetoothGatt gatt;

    /**
     * The standard Bluetooth Battery Service and Battery Level UUIDs are tried first; the other
     * UUIDs are alternatives looked up only when those are missing.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID MI_BAND_SERVICE_UUID = UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID MI_BAND_BATTERY_UUID = UUID.fromString("0000FF0C-0000-1000-8000-00805f9b34fb");
    public static final UUID ALT_BATTERY_UUID = UUID.fromString("00000006-0000-3512-2118-0009af100700");


    // offset of the battery value inside the characteristic
    public static final Map<UUID, Integer> CHARACTERISTIC_TYPES = new HashMap<UUID, Integer>() {{
        // Only ALT_BATTERY_UUID has an entry, so its charge is read from byte 1, while every other
        // characteristic falls back to offset 0 in onCharacteristicRead.
        put(ALT_BATTERY_UUID, 1);
    }};

    public GattBatteryReader(Context context, BatteryMeasureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * finish measurement
     *
     * @param device    device
     * @param errorCode error
     */
    private void finishRead(DeviceInfo device, int errorCode) {
        // Closes the current connection and ignores any exception from it, then reports the code:
        // SUCCESS_CLOSE goes to onMeasureStart, and every other code goes to onMeasureError.
        try {
            if (gatt != null) {
                gatt.close();
                gatt.disconnect();
            }
        } catch (Exception ignored) {
        }
        if (errorCode != BatteryService.SUCCESS_CLOSE) {
            listener.onMeasureError(device, errorCode);
        } else {
            listener.onMeasureStart(device);
        }
    }

    @Override
    public void start(final DeviceInfo device) {

        // Releases any earlier connection and signals onMeasureStart before connecting again.
        finishRead(device, BatteryService.SUCCESS_CLOSE);

        listener.onMeasureProgress(device, 1 * 20);
        // autoConnect is false, so a direct connection attempt is made; the results arrive in the
        // callbacks below.
        gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Any state other than connected, including a later disconnect, is reported as
                // CONNECTION_FAILED; status is not checked here.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onMeasureProgress(device, 2 * 20);
                    gatt.discoverServices();
                } else {
                    Log.e("GattBatteryReader", "Connect failed");
                    finishRead(device, BatteryService.CONNECTION_FAILED);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                listener.onMeasureProgress(device, 3 * 20);
                // These two status values count as an internal failure and end the read before any
                // service lookup.
                if (status == 129 || status == 0x85) {
                    finishRead(device, BatteryService.ERROR_GATT_INTERNAL);
                    return;
                }
                // Services are tried in order: the standard battery service first, then the
                // alternative service.
                BluetoothGattService service = gatt.getService(BATTERY_SERVICE_UUID);
                if (service == null) {
                    service = gatt.getService(MI_BAND_SERVICE_UUID);
                }
                if (service == null) {
                    Log.e("GattBatteryReader", "Device hasn't battery service");
                    finishRead(device, BatteryService.ERROR_GATT_NO_BATTERY_SERVICE);
                } else {
                    // The device is marked low energy as soon as a battery service is found, even
                    // if no characteristic turns up afterwards.
                    device.setLowEnergy(true);
                    // Characteristics are searched only in the service chosen above, in order:
                    // standard level, then the alternative level, then ALT_BATTERY_UUID. The first
                    // one found is read.
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BATTERY_LEVEL_UUID);
                    if (characteristic == null) {
                        characteristic = service.getCharacteristic(MI_BAND_BATTERY_UUID);
                    }
                    if (characteristic == null) {
                        characteristic = service.getCharacteristic(ALT_BATTERY_UUID);
                    }
                    if (characteristic != null) {
                        // The value arrives later in onCharacteristicRead.
                        gatt.readCharacteristic(characteristic);
                    } else {
                        Log.e("GattBatteryReader", "Device hasn't battery characteristic");
                        finishRead(device, BatteryService.ERROR_GATT_NO_BATTERY_CHAR);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                listener.onMeasureProgress(device, 4 * 20);
                // A failed read leaves no fresh value in the characteristic.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishRead(device, BatteryService.ERROR_READ_WRITE);
                    return;
                }
                Integer offset = CHARACTERISTIC_TYPES.get(characteristic.getUuid());
                // Reads one unsigned byte, 0 to 255, at the offset. For ALT_BATTERY_UUID a value
                // of [x, 57, ...] gives 57, and for any other UUID the first byte is the charge.
                final Integer charge = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset != null ? offset : 0);
                listener.onMeasureSuccess(device, charge);
                // Success is reported first; finishRead then closes the connection.
                finishRead(device, BatteryService.SUCCESS_CLOSE);
            }
        });
    }

    @Override
    public void stop(DeviceInfo device) {
        // Cancels a measurement: closes the connection and reports CONNECTION_CANCELED_TIMEOUT
        // through onMeasureError.
        finishRead(device, BatteryService.CONNECTION_CANCELED_TIMEOUT);
    }
}
