/*
 * Runs one battery read per reader. measure starts a worker thread, and read checks the adapter
 * and the bond, opens the RFCOMM socket, then answers each line the headset sends through reply
 * until batteryLevel finds a level in one. Every way out goes through finish, which the worker and
 * any caller of cancel share. The finished flag lets only the first caller's result be reported,
 * and since it is never reset, a reader reports at most once in its lifetime.
 */
package com.zenvenia.baton.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.zenvenia.baton.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a classic headset's battery over an RFCOMM link to its Handsfree service, playing the
 * phone's side of the Hands-Free Profile: every AT command of the headset gets its reply and OK,
 * until the headset reports its battery (AT+IPHONEACCEV or AT+BIEV). The read runs on its own
 * thread, and exactly one of onMeasureSuccess and onMeasureError ends it.
 */
public class ProfileBatteryReader {
    private static final String TAG = "ProfileBatteryReader";
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Context context;
    private final boolean autoConnect;
    private final BatteryMeasureListener listener;
    /**
     * Set once, by the first finish; the read loop also polls it, so after a cancel no further
     * line is answered.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Volatile because the worker thread writes it and finish may read it on whichever thread
     * calls cancel; while it is still null, finish has nothing to close.
     */
    private volatile BluetoothSocket socket;
    private DeviceInfo device;

    public ProfileBatteryReader(Context context, boolean autoConnect, BatteryMeasureListener listener) {
        this.context = context;
        this.autoConnect = autoConnect;
        this.listener = listener;
    }

    /**
     * Returns at once, and the result arrives later on the worker thread through the listener; the
     * device is stored before the thread starts, so read and finish both see it.
     */
    public void measure(DeviceInfo device, final UUID uuid) {
        this.device = device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(uuid);
            }
        }, TAG).start();
    }

    /**
     * Closes the link and reports errorCode, unless the read has already ended.
     */
    public void cancel(int errorCode) {
        finish(errorCode, -1);
    }

    /**
     * Each failed precondition is reported with its own code while socket is still null, so finish
     * has no link to close for them.
     */
    private void read(UUID uuid) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null) {
            finish(BatteryService.ERROR_NO_BT, -1);
            return;
        }
        if (!adapter.isEnabled()) {
            finish(BatteryService.ERROR_BT_IS_OFF, -1);
            return;
        }
        if (device.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
            finish(BatteryService.ERROR_DEVICE_NOT_BOUNDED, -1);
            return;
        }
        // Progress starts at 20 once the checks pass and rises by 10 per answered command, capped
        // at 80: the sixth command reaches 80 and later ones keep it there.
        int progress = 20;
        listener.onMeasureProgress(device, progress);
        try {
            socket = device.getDevice().createRfcommSocketToServiceRecord(uuid);
            // Discovery is cancelled before connect because an ongoing discovery slows RFCOMM
            // connection setup.
            adapter.cancelDiscovery();
            socket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Connect failed", e);
            finish(BatteryService.ERROR_CREATE_CONNECTION, -1);
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ASCII));
            OutputStream out = socket.getOutputStream();
            String command;
            // Ends when the headset closes its stream (readLine returns null) or once finish has
            // run; a cancel also closes the socket, which makes a blocked readLine throw.
            while (!finished.get() && (command = in.readLine()) != null) {
                command = command.trim();
                if (command.isEmpty()) {
                    continue;
                }
                Log.d(TAG, "Headset: " + command);
                String reply = reply(command);
                // Every command gets OK, including ones reply does not know, so the headset keeps
                // going through its setup; a known one gets its reply line first, e.g. AT+CIND?
                // gets CRLF, the +CIND line, CRLF, then CRLF OK CRLF.
                out.write(((reply != null ? "\r\n" + reply + "\r\n" : "") + "\r\nOK\r\n").getBytes(ASCII));
                out.flush();
                // The level is checked only after the OK is written, so the headset has its answer
                // to the battery report before finish closes the link.
                int level = batteryLevel(command);
                if (level >= 0) {
                    finish(BatteryService.SUCCESS_CLOSE, level);
                    return;
                }
                progress = Math.min(progress + 10, 80);
                listener.onMeasureProgress(device, progress);
            }
        } catch (IOException e) {
            Log.e(TAG, "Read or write failed", e);
        }
        // Reached on end of stream, on an I/O error or after a cancel; in the last case finished
        // is already set and this second report is dropped.
        finish(BatteryService.ERROR_READ_WRITE, -1);
    }

    /**
     * The phone's reply to a headset's command, or null when OK alone answers it.
     */
    private static String reply(String command) {
        if (command.startsWith("AT+BRSF=")) {
            // Supported features of the phone: HF indicators (bit 10), for AT+BIEV.
            return "+BRSF: 1024";
        } else if (command.equals("AT+CIND=?")) {
            return "+CIND: (\"service\",(0,1)),(\"call\",(0,1)),(\"callsetup\",(0-3)),(\"callheld\",(0-2)),"
                    + "(\"signal\",(0-5)),(\"roam\",(0,1)),(\"battchg\",(0-5))";
        } else if (command.equals("AT+CIND?")) {
            // Must match the list above in count and order, one value per indicator: seven values,
            // here service 1, signal 5 and battchg 5.
            return "+CIND: 1,0,0,0,5,0,5";
        } else if (command.equals("AT+CHLD=?")) {
            return "+CHLD: (0,1,2,3)";
        } else if (command.equals("AT+BIND=?")) {
            // HF indicator 2 is the battery level.
            return "+BIND: (2)";
        } else if (command.equals("AT+BIND?")) {
            // Reports HF indicator 2 as enabled, so the headset may send its level as
            // AT+BIEV=2,level.
            return "+BIND: 2,1";
        } else if (command.startsWith("AT+XAPL=")) {
            // Apple accessory features: bit 1 asks for battery reports.
            return "+XAPL=iPhone,2";
        }
        return null;
    }

    /**
     * The battery level in percent that a command reports, or -1. AT+IPHONEACCEV=n,key,value,...
     * reports 0-9 under key 1, AT+BIEV=2,level reports 0-100.
     */
    private static int batteryLevel(String command) {
        try {
            if (command.startsWith("AT+IPHONEACCEV=")) {
                // Skips the count in values[0], then walks key,value pairs:
                // AT+IPHONEACCEV=2,1,7,2,0 splits to [2,1,7,2,0], finds key 1 at index 1, and
                // returns (7+1)*10 = 80.
                String[] values = command.substring(15).split(",");
                for (int i = 1; i + 1 < values.length; i += 2) {
                    if (values[i].trim().equals("1")) {
                        return (Integer.parseInt(values[i + 1].trim()) + 1) * 10;
                    }
                }
            } else if (command.startsWith("AT+BIEV=")) {
                String[] values = command.substring(8).split(",");
                // Only indicator 2 with exactly one value counts: AT+BIEV=2,40 returns 40, while
                // AT+BIEV=1,0 or a three-part report returns -1.
                if (values.length == 2 && values[0].trim().equals("2")) {
                    return Integer.parseInt(values[1].trim());
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric level counts as no report, and the read loop goes on to the next line.
            Log.e(TAG, "Bad battery report: " + command);
        }
        return -1;
    }

    /**
     * Closes the link every time, since a cancel can come before the link is made, and reports
     * only the first result.
     */
    private void finish(int resultCode, int level) {
        BluetoothSocket link = socket;
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
                Log.e(TAG, "Close failed", e);
            }
        }
        // Compare-and-set lets exactly one of two concurrent finishes, from cancel and from the
        // worker, pass; the socket has been closed above either way.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        if (resultCode == BatteryService.SUCCESS_CLOSE) {
            listener.onMeasureSuccess(device, level);
        } else {
            listener.onMeasureError(device, resultCode);
        }
    }
}
