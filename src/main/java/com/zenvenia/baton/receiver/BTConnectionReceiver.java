package com.zenvenia.baton.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenvenia.baton.event.DeviceConnectedEvent;
import com.zenvenia.baton.event.DeviceDisconnectedEvent;
import com.zenvenia.baton.service.BatteryService;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BTConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        Log.d("BroadcastActions", "Action " + action + "received");

        // Only the two ACL actions are acted on. Any other action is just logged.
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("BroadcastActions", "Connected to " + device.toString());
                // Starting battery service after a one second delay
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the new Timer's own thread about one second after the
                        // connect broadcast. Every connection creates a separate Timer, which
                        // ends its thread once this task has run.
                        timer.cancel();
                        Intent serviceIntent = new Intent(context, BatteryService.class)
                                .putExtra("device.extra", device)
                                .putExtra("device.new", true);

                        // From Android O onward, a service started from the background must use
                        // startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent);
                        } else {
                            context.startService(serviceIntent);
                        }
                        // Notify subscribers about the connected device
                        EventBus.getDefault().post(new DeviceConnectedEvent(device));
                    }
                }, 1000);
                // The connected event is posted from the timer task after the service start, not
                // at this point.
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // We just send the event here
                BluetoothDevice unconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Posted at once with no delay. A quick disconnect can therefore reach subscribers
                // before the delayed connect event for the same device.
                EventBus.getDefault().post(new DeviceDisconnectedEvent(unconnectedDevice));
                break;
        }
    }
}
