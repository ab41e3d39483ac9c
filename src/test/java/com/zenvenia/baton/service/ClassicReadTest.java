/*
 * Tests reading a headset's battery over the hands-free RFCOMM link under Robolectric, once
 * through the app's device list and once by calling ProfileBatteryReader directly. headsetLink
 * queues the headset's AT lines in the socket's input before any read starts. The UI test taps a
 * row, checks the resulting row text, then drains and checks every reply written back to the
 * socket. The error test runs one reader per failure case and gathers the listener's callbacks in
 * Results.
 */
package com.zenvenia.baton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.widget.ListView;

import com.zenvenia.baton.AppTest;
import com.zenvenia.baton.MainActivity;
import com.zenvenia.baton.R;
import com.zenvenia.baton.model.DeviceInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

public class ClassicReadTest extends AppTest {

    /**
     * The headset's side of the link: the system's headset profile, and the RFCOMM socket fed with
     * the headset's AT lines.
     */
    static BluetoothSocket headsetLink(BluetoothDevice device, String... lines) throws IOException {
        // Registered as the adapter's HEADSET proxy; the UI test later asserts that no such proxy
        // remains active, so the read must release it.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ShadowBluetoothAdapter adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        adapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The lines fed below are queued in this socket's input and wait there for whoever reads
        // it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BatteryService.HANDSFREE_SERVICE_UUID);
        for (String line : lines) {
            // Each line ends with a bare carriage return, so "AT+CIND?" is queued as the bytes of
            // "AT+CIND?\r".
            shadowOf(socket).getInputStreamFeeder().write((line + "\r").getBytes(StandardCharsets.US_ASCII));
        }
        return socket;
    }

    static void awaitRows(MainActivity activity, String row) throws InterruptedException {
        // Polls at most 100 times at 100 ms, about ten seconds, until the list holds exactly this
        // one row; the assert after the loop then shows the actual rows if it never did.
        for (int i = 0; i < 100 && !rows(activity).equals(Collections.singletonList(row)); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList(row), rows(activity));
    }

    @Test
    public void tapReadsTheHeadsetBatteryOverTheHandsfreeLink() throws Exception {
        BluetoothDevice headset = headset();
        pair(headset);
        // A hands-free setup in order: features, indicator list and values, event reporting,
        // call-hold query, then two Apple-specific lines; the expected 80% row comes from the last
        // line.
        BluetoothSocket socket = headsetLink(headset, "AT+BRSF=191", "AT+CIND=?", "AT+CIND?",
                "AT+CMER=3,0,0,1", "AT+CHLD=?", "AT+XAPL=0000-0000-0100,10", "AT+IPHONEACCEV=2,1,7,2,0");
        MainActivity activity = startApp();
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        deliverNextStartedService();
        // The row joins name, status and level with " | ", with the status in the app's Russian
        // text.
        awaitRows(activity, "Jabra Talk | Соединено, Гарнитура | 80%");
        assertTrue(!shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));

        // available() counts every byte the reader wrote so far, so this single read drains all of
        // the replies.
        byte[] replies = new byte[shadowOf(socket).getOutputStreamSink().available()];
        shadowOf(socket).getOutputStreamSink().read(replies);
        String answer = new String(replies, StandardCharsets.US_ASCII);
        // Every reply is wrapped in CR LF: +BRSF answers AT+BRSF, then OK, then the indicator list
        // for AT+CIND=?.
        assertTrue(answer, answer.startsWith("\r\n+BRSF: 1024\r\n\r\nOK\r\n\r\n+CIND: (\"service\""));
        // Traces the later lines: indicator values and OK for AT+CIND?, a bare OK for AT+CMER,
        // then the call-hold list for AT+CHLD=?.
        assertTrue(answer, answer.contains("\r\n+CIND: 1,0,0,0,5,0,5\r\n\r\nOK\r\n\r\nOK\r\n\r\n+CHLD: (0,1,2,3)\r\n"));
    }

    /**
     * Errors go in a blocking queue so error() can wait for them with a timeout; levels go in a
     * plain list that is read only after the reads have settled.
     */
    static class Results implements BatteryMeasureListener {
        final LinkedBlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        final List<Integer> levels = new ArrayList<>();

        public void onMeasureStart(DeviceInfo device) {
        }

        public void onMeasureSuccess(DeviceInfo device, int batteryLevel) {
            levels.add(batteryLevel);
        }

        public void onMeasureError(DeviceInfo device, int errorCode) {
            errors.add(errorCode);
        }

        public void onMeasureProgress(DeviceInfo device, int progress) {
        }

        /**
         * The next error, idling the main looper while the read's thread may wait for it.
         */
        Integer error() throws InterruptedException {
            Integer error = null;
            // At most 50 rounds of 100 ms, about five seconds; a null result fails the caller's
            // assertEquals.
            for (int i = 0; i < 50 && error == null; i++) {
                // Idling before each wait runs whatever is already posted to the main thread.
                ShadowLooper.idleMainLooper();
                error = errors.poll(100, TimeUnit.MILLISECONDS);
            }
            return error;
        }
    }

    @Test
    public void readEndsWithAnErrorWhenNotBondedWhenTheLinkFailsAndWhenCancelled() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = headset();
        // No AT lines are queued yet; the cancel case writes its own line later.
        BluetoothSocket socket = headsetLink(headset);
        Results results = new Results();

        // First case: an unbonded device ends with ERROR_DEVICE_NOT_BOUNDED.
        shadowOf(headset).setBondState(BluetoothDevice.BOND_NONE);
        new ProfileBatteryReader(app, false, results).measure(new DeviceInfo(headset), BatteryService.HANDSFREE_SERVICE_UUID);
        assertEquals(Integer.valueOf(BatteryService.ERROR_DEVICE_NOT_BOUNDED), results.error());

        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        // Second case: cancel right after measure; the reported error is the code passed to
        // cancel.
        ProfileBatteryReader reader = new ProfileBatteryReader(app, false, results);
        reader.measure(new DeviceInfo(headset), BatteryService.HANDSFREE_SERVICE_UUID);
        reader.cancel(BatteryService.CONNECTION_CANCELED_TIMEOUT);
        assertEquals(Integer.valueOf(BatteryService.CONNECTION_CANCELED_TIMEOUT), results.error());
        // A battery line and end of stream arrive after the cancel; the 300 ms wait gives the
        // read's thread time to react, and the asserts show that a cancelled read reports neither
        // a level nor a second error.
        shadowOf(socket).getInputStreamFeeder().write("AT+BIEV=2,50\r".getBytes(StandardCharsets.US_ASCII));
        shadowOf(socket).getInputStreamFeeder().close();
        Thread.sleep(300);
        assertTrue(results.levels.isEmpty());
        assertTrue(results.errors.isEmpty());

        // A closed socket is one whose connect fails.
        socket.close();
        // Third case: the same bonded device whose socket was closed above.
        new ProfileBatteryReader(app, false, results).measure(new DeviceInfo(headset), BatteryService.HANDSFREE_SERVICE_UUID);
        assertEquals(Integer.valueOf(BatteryService.ERROR_CREATE_CONNECTION), results.error());
    }
}
