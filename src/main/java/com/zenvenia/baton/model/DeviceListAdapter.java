package com.zenvenia.baton.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvenia.baton.R;
import com.zenvenia.baton.event.DeviceIgnoredEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Simple adapter for displaying device lists
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {
    private final LayoutInflater inflater;
    private final int layout;

    /**
     * ArrayAdapter works on this list directly rather than on a copy.
     */
    public DeviceListAdapter(Context context, int layout, List<DeviceInfo> devices) {
        super(context, layout, devices);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
    }

    /**
     * Getting View for each ListView item
     * Injecting appropriate data into each item
     */

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Injecting the layout
        if (view == null) {
            // Rows are recycled, so every field below is set for both states, never only when a
            // condition holds.
            view = this.inflater.inflate(layout, parent, false);
        }
        final DeviceInfo deviceInfo = getItem(position);

        // Inject device name
        TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
        deviceName.setText(deviceInfo.getName());
        // Add strikethrough for ignored devices
        deviceName.setPaintFlags(deviceInfo.isIgnored() ?
                deviceName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG :
                deviceName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        // Injecting checkbox value
        CheckBox ignoreCheckbox = (CheckBox) view.findViewById(R.id.ignore);
        // The old listener is removed first, so setting the box for this device changes neither the
        // recycled row's previous device nor posts an event; only the user's taps reach the new one.
        ignoreCheckbox.setOnCheckedChangeListener(null);
        // The box is inverted: checked means not ignored.
        ignoreCheckbox.setChecked(!deviceInfo.isIgnored());
        ignoreCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Setting device ignored state and pushing to event bus
                deviceInfo.setIgnored(!checked);
                // Posts the same DeviceInfo instance, so subscribers see the flag already flipped.
                EventBus.getDefault().post(new DeviceIgnoredEvent(deviceInfo));
            }
        });

        // Inject device description based on available attributes
        TextView descriptionText = (TextView) view.findViewById(R.id.deviceDescription);
        // Tags join as, e.g., "Соединено, 4.0+ LE". No tags gives an empty description.
        List<String> phraseArray = new ArrayList<String>();
        if (deviceInfo.isConnected()) {
            phraseArray.add("Соединено");
        }
        if (deviceInfo.isBleDevice()) {
            phraseArray.add("4.0+ LE");
        }
        if (deviceInfo.hasBatteryService()) {
            phraseArray.add("Гарнитура");
        }
        descriptionText.setText(TextUtils.join(", ", phraseArray));

        // Injecting battery level
        TextView batteryText = (TextView) view.findViewById(R.id.batteryText);
        batteryText.setText(formatBatteryLevel(deviceInfo));
        batteryText.setContentDescription(buildBatteryDescription(deviceInfo));

        // Progress circle
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setProgress(deviceInfo.getProgress());
        progress.setContentDescription(getBatteryStatusText(deviceInfo));
        // The circle is shown only while the level is unknown.
        progress.setVisibility(deviceInfo.isUnknown() ? View.VISIBLE : View.GONE);

        // Device category icon
        ImageView deviceIcon = (ImageView) view.findViewById(R.id.deviceIcon);
        deviceIcon.setImageResource(deviceInfo.getDeviceIcon());

        // Battery level icon
        ImageView batteryIcon = (ImageView) view.findViewById(R.id.deviceBatteyLevel);
        // Resource id 0 clears the image, so a recycled row drops its old icon. A level of 0 or
        // the initial -1 shows no icon.
        int batteryLevelIcon = 0; // no image when level undefined

        // Setting icon based on value
        if (deviceInfo.isUnknown()) {
            batteryLevelIcon = R.drawable.battery_unknown;
        } else if (deviceInfo.getLevel() > 0) {
            batteryLevelIcon = deviceInfo.getBatteryIcon(false);
        }
        batteryIcon.setImageResource(batteryLevelIcon);
        return view;
    }

    /**
     * Returns a String for the status display from the battery model object.
     */
    private String getBatteryStatusText(DeviceInfo deviceInfo) {
        return "Getting battery level from " + deviceInfo.getName();
    }

    /**
     * Constructs a description for the given DeviceInfo object's battery level.
     */
    private String buildBatteryDescription(DeviceInfo deviceInfo) {
        // A level of 0 and the unset -1 both use the unknown-or-zero wording.
        return deviceInfo.getLevel() > 0 ?
                deviceInfo.getName() + " " + deviceInfo.getLevel() + "% charged" :
                deviceInfo.getName() + " is unknown or zero charge";
    }

    private String formatBatteryLevel(DeviceInfo batteryModel) {
        // For example, level 85 gives "85%", while 0 or -1 gives an empty string.
        return batteryModel.getLevel() > 0 ? (batteryModel.getLevel() + "%") : "";
    }
}
