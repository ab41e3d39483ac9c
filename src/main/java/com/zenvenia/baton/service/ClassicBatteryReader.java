/*
 * Implements BatteryReader for classic headsets by handing the read to ProfileBatteryReader on the
 * Handsfree UUID. It wraps the caller's listener so the headset link is restored before a result
 * goes on. start works asynchronously: all the work happens when the headset profile proxy
 * connects. stop can cancel only once that callback has created the inner reader. Progress passes
 * straight through.
 */
package com.zenvenia.baton.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.zenvenia.baton.model.DeviceInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads a classic headset's battery through the Handsfree service. The system headset link is
 * dropped first with the hidden disconnect method. It is reopened with connect after success or
 * error, and the headset profile proxy closed, before the result is passed on.
 */
public class ClassicBatteryReader implements BatteryReader {
    private final Context context;
    private final BatteryMeasureListener listener;
    /**
     * Created inside the proxy callback, so it stays null until the headset proxy connects, and
     * stop does nothing before then.
     */
    private ProfileBatteryReader reader;
    /**
     * Passed unchanged to ProfileBatteryReader.
     */
    private boolean autoConnect;

    public ClassicBatteryReader(Context c, BatteryMeasureListener listener, boolean autoConnect) {
        this.context = c;
        this.listener = listener;
        this.autoConnect = autoConnect;
    }


    /**
     * Returns at once, and the read runs from the proxy callback. reader is overwritten on every
     * start, so each instance serves one read.
     */
    @Override
    public void start(final DeviceInfo device) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        manager.getAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                final BluetoothHeadset headset = (BluetoothHeadset) proxy;
                Log.d("ClassicBatteryReader", "Has " + headset.getConnectedDevices().size() + " connected headsets");
                // A failure before the link is dropped is only printed and no listener callback
                // follows, so BatteryService's timeout ends the read.
                try {

                    // connect is looked up before disconnect runs, so if either method is missing
                    // the lookup throws and the link is never dropped. getDeclaredMethod searches
                    // only the proxy's own class.
                    final Method declaredMethod = headset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                    Log.d("ClassicBatteryReader", "Close OS headset: " + device.getName());
                    Method disconnect = headset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                    disconnect.invoke(headset, device.getDevice());
                    try {
                        // connect is invoked on the proxy, so the proxy is closed only after the
                        // link is reopened, and the result is forwarded last.
                        reader = new ProfileBatteryReader(context, autoConnect, new BatteryMeasureListener() {
                            @Override
                            public void onMeasureStart(DeviceInfo device) {
                            }

                            @Override
                            public void onMeasureSuccess(DeviceInfo device, int batteryLevel) {
                                // A failed reconnect is only printed, and the level is still
                                // forwarded.
                                try {
                                    Log.d("ClassicBatteryReader", "Open OS headset: " + device.getName());
                                    declaredMethod.invoke(headset, device.getDevice()); //is connect
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                listener.onMeasureSuccess(device, batteryLevel);
                            }

                            @Override
                            public void onMeasureError(DeviceInfo device, int errorCode) {
                                try {
                                    Log.d("ClassicBatteryReader", "Open OS headset: " + device.getName());
                                    declaredMethod.invoke(headset, device.getDevice());
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                listener.onMeasureError(device, errorCode);
                            }

                            @Override
                            public void onMeasureProgress(DeviceInfo device, int progress) {
                                listener.onMeasureProgress(device, progress);
                            }
                        });
                        // Reads through BatteryService's Handsfree service UUID.
                        reader.measure(device, BatteryService.HANDSFREE_SERVICE_UUID);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The link was dropped above: it is reopened and the read ends here.
                        declaredMethod.invoke(headset, device.getDevice());
                        manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                        listener.onMeasureError(device, BatteryService.ERROR_CREATE_CONNECTION);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    manager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Called by BatteryService's timeout, which passes the timeout result code to the inner
     * reader.
     */
    @Override
    public void stop(DeviceInfo deviceInfo) {
        if (reader != null) {
            reader.cancel(BatteryService.CONNECTION_CANCELED_TIMEOUT);
        }
    }
}
