/*
 * Maps battery levels and Bluetooth device details to drawable resource ids, turns a chosen
 * drawable into a Bitmap, and sends one analytics event for each battery read. getBatteryIcon and
 * getDeviceIcon choose between a regular and a white icon set from a boolean. getDeviceIcon tries
 * the device's Bluetooth class first and falls back to matching the device name. reportRead hands
 * off to reportReadResult, which waits for the phone-name lookup to finish, then builds and logs a
 * single custom event, using ERROR_NAMES to label failure codes. All members are static; the only
 * shared data are the two icon arrays and ERROR_NAMES.
 */
package com.zenvenia.baton.service;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.zenvenia.baton.R;
import com.zenvenia.baton.model.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class DeviceIcons {

    /**
     * Eleven icons indexed 0..10 by tenths of charge: index 0 is the empty outline and index 10
     * the full battery. getBatteryIcon depends on exactly this length and order.
     */
    public static final int[] BATTERY_LEVEL_ICONS =
            {
                    R.drawable.battery_outline,
                    R.drawable.battery_10,
                    R.drawable.battery_20,
                    R.drawable.battery_30,
                    R.drawable.battery_40,
                    R.drawable.battery_50,
                    R.drawable.battery_60,
                    R.drawable.battery_70,
                    R.drawable.battery_80,
                    R.drawable.battery_90,
                    R.drawable.battery,
            };

    /**
     * White counterpart of BATTERY_LEVEL_ICONS in the same eleven-step order, so one index picks
     * the matching icon in either set.
     */
    public static final int[] BATTERY_LEVEL_ICONS_WHITE =
            {
                    R.drawable.ic_battery_outline_white_24dp,
                    R.drawable.ic_battery_10_white_24dp,
                    R.drawable.ic_battery_20_white_24dp,
                    R.drawable.ic_battery_30_white_24dp,
                    R.drawable.ic_battery_40_white_24dp,
                    R.drawable.ic_battery_50_white_24dp,
                    R.drawable.ic_battery_60_white_24dp,
                    R.drawable.ic_battery_70_white_24dp,
                    R.drawable.ic_battery_80_white_24dp,
                    R.drawable.ic_battery_90_white_24dp,
                    R.drawable.ic_battery_white_24dp
            };


    /**
     * Turns BatteryService result codes into readable names for the errorText attribute in
     * reportReadResult; a code with no entry gets no errorText.
     */
    public static Map<Integer, String> ERROR_NAMES = new HashMap<Integer, String>() {{
        put(BatteryService.SUCCESS_CLOSE, "SUCCESS_CLOSE");
        put(BatteryService.CONNECTION_FAILED, "CONNECTION_FAILED");
        put(BatteryService.CONNECTION_CANCELED_TIMEOUT, "CONNECTION_CANCELED_TIMEOUT");
        put(BatteryService.ERROR_GATT_INTERNAL, "ERROR_GATT_INTERNAL");
        put(BatteryService.ERROR_GATT_NO_BATTERY_SERVICE, "ERROR_GATT_NO_BATTERY_SERVICE");
        put(BatteryService.ERROR_GATT_NO_BATTERY_CHAR, "ERROR_GATT_NO_BATTERY_CHAR");
        put(BatteryService.ERROR_NO_BT, "ERROR_NO_BT");
        put(BatteryService.ERROR_BT_IS_OFF, "ERROR_BT_IS_OFF");
        put(BatteryService.ERROR_DEVICE_NOT_BOUNDED, "ERROR_DEVICE_NOT_BOUNDED");
        put(BatteryService.ERROR_CREATE_CONNECTION, "ERROR_CREATE_CONNECTION");
        put(BatteryService.ERROR_READ_WRITE, "ERROR_READ_WRITE");
    }};

    /**
     * Get battery icon by level
     *
     * @param level 0-100 battery level
     * @param light dark or light icon
     * @return icon res id
     */
    public static int getBatteryIcon(int level, boolean light) {
        final int[] icons;
        if (light) {
            icons = BATTERY_LEVEL_ICONS_WHITE;
        } else {
            icons = BATTERY_LEVEL_ICONS;
        }

        // Clamping first keeps the index within 0..10 for out-of-range levels such as -5 or 150.
        if (level <= 0) {
            return icons[0];
        } else if (level >= 100) {
            return icons[10];
        }
        // Rounds to the nearest tenth: 44 gives 4.4 and index 4 (the 40 icon); 45 gives 4.5 and
        // index 5; 95 gives 9.5 and index 10, the full icon; 3 gives 0.3 and index 0, the outline.
        return icons[Math.round(level / 10f)];
    }

    /**
     * Get icon by device class
     *
     * @param device        device information
     * @param vectorIcons   is vector supported
     * @return icon res id
     */
    public static int getDeviceIcon(DeviceInfo device, boolean vectorIcons) {
        // A missing class, or any exception while reading it, leaves cls as UNCATEGORIZED. No
        // specific case below matches that value, so the name-based default branch decides the
        // icon.
        BluetoothClass bluetoothClass =  null;
        int cls = BluetoothClass.Device.Major.UNCATEGORIZED;
        try {
            bluetoothClass = device.getDevice().getBluetoothClass();
            cls = bluetoothClass != null ? bluetoothClass.getDeviceClass() : BluetoothClass.Device.Major.UNCATEGORIZED;

        }catch (Exception e){
            e.printStackTrace();
        }

        boolean light = false;
        // The white set is used only when vector icons are requested on an SDK below Lollipop; in
        // every other case the regular icons are returned.
        if (vectorIcons && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            light = true;
        }
        String name = device.getName();
        // Switches on the full device class from getDeviceClass, so each case matches one exact
        // class value rather than a whole major class.
        switch (cls) {

            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE: {
                // The null check is needed because switching on a null String throws
                // NullPointerException. Only these exact, case-sensitive names get the car icon;
                // any other hands-free device gets the speaker.
                if (name != null) {
                    switch (name) {
                        case "SOLARIS":
                        case "KIA MOTORS":
                            return light ? R.drawable.ic_directions_car_white_24dp : R.drawable.car;
                    }
                }
                return light ? R.drawable.ic_speaker_white_24dp : R.drawable.speaker;
            }

            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                return light ? R.drawable.ic_headset_white_24dp : R.drawable.headset;

            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                return light ? R.drawable.ic_headphones_white_24dp : R.drawable.headphones;

            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                return light ? R.drawable.ic_headset_white_24dp : R.drawable.headset;

            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return light ? R.drawable.ic_speaker_white_24dp : R.drawable.speaker;

            // peripheral gamepad
            case 1288:
                return light ? R.drawable.ic_google_controller_white_24dp : R.drawable.google_controller;

            // Raw class value handled the same way as PERIPHERAL_KEYBOARD below.
            case 4096:
                return light ? R.drawable.ic_keyboard_white_24dp : R.drawable.keyboard;
            case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
                return light ? R.drawable.ic_keyboard_white_24dp : R.drawable.keyboard;

            default:
                // Substring tests ignore case and run in order, so the first match wins. A device
                // named "Sport Watch Controller" contains both "controller" and "watch" and gets
                // the remote icon, because "controller" is tested first.
                if (name != null) {
                    if (name.toLowerCase().contains("controller")) {
                        return light ? R.drawable.ic_settings_remote_white_24dp : R.drawable.remote;
                    } else if (name.toLowerCase().contains("watch")) {
                        return light ? R.drawable.ic_watch_white_24dp : R.drawable.watch;
                    } else if (name.toLowerCase().contains("bose")) {
                        return light ? R.drawable.ic_headset_white_24dp : R.drawable.headset;
                    } else if (name.toLowerCase().contains("fitness")) {
                        return light ? R.drawable.ic_heart_pulse_white_24dp : R.drawable.heart_pulse;
                    }
                    // These exact, case-sensitive names are checked only after no substring
                    // matched; a name that differs only in case falls through to the generic
                    // Bluetooth icon.
                    switch (name) {
                        case "MI1":
                        case "MI1S":
                        case "MI Band 2":
                        case "MGCOOL.979C":
                            return light ? R.drawable.ic_heart_pulse_white_24dp : R.drawable.heart_pulse;
                    }
                }
                // Reached for an unmatched class when the name is null or matches none of the
                // rules above.
                return light ? R.drawable.ic_bluetooth_white_24dp : R.drawable.bluetooth;
        }
    }

    /**
     * load bitmap from vector or png.
     * If device resource is PNG - returned
     * If device resource is Vector - bitmap is rendered
     *
     * @param context    android context
     * @param drawableId drawable id
     * @return bitmap
     */
    public static Bitmap loadBitmap(Context context, int drawableId) {
        Bitmap bitmap;
        final Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // If getDrawable returns null, neither instanceof test matches and the method throws
        // IllegalArgumentException.
        if (drawable instanceof BitmapDrawable) {
            // A raster resource is returned as the drawable's own bitmap, with no rendering.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            // A vector resource has no backing bitmap, so one is created at the drawable's
            // intrinsic size in ARGB_8888 and the drawable is drawn into it. setBounds must come
            // before draw, or the drawable would render into its default zero-size bounds.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            // Any other drawable type, such as a shape or layer drawable, is rejected instead of
            // being rendered.
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }


    /**
     * Passes resultCode unchanged to reportReadResult as its errorCode.
     */
    public static void reportRead(final Context context, final DeviceInfo device, final int resultCode) {
        reportReadResult(context, device, resultCode);
    }


    public static void reportReadResult(final Context context, final DeviceInfo device, final int errorCode) {
        // DeviceName.request looks up the phone's model, and the event is built only inside
        // onFinished once that lookup completes.
        DeviceName.with(context).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo bluetoothInfo, Exception e) {
                // Any exception while building or sending the event is caught and printed, so it
                // does not escape the callback.
                try {
                    String eventName = errorCode > 0 ? "Read error" : "Read success";
                    CustomEvent event = new CustomEvent(eventName);
                    // The phone details are optional: when the lookup gives no info, the event is
                    // still sent without these four attributes.
                    if (bluetoothInfo != null) {
                        event.putCustomAttribute("manufacturer", bluetoothInfo.manufacturer)
                                .putCustomAttribute("marketName", bluetoothInfo.marketName)
                                .putCustomAttribute("model", bluetoothInfo.model)
                                .putCustomAttribute("phoneName", bluetoothInfo.getName());
                    }
                    event.putCustomAttribute("bluetoothName", device.getName());
                    // Flag attributes are added only when true, so an absent isLE or isGATT means
                    // false.
                    if (device.isBleDevice()) {
                        event.putCustomAttribute("isLE", "true");
                    }
                    if (device.isLowEnergy()) {
                        event.putCustomAttribute("isGATT", "true");
                    }

                    event.putCustomAttribute("isConnected", String.valueOf(device.isConnected()));
                    String deviceTypeText = "DEVICE_TYPE_UNKNOWN";
                    // Any type other than these three keeps DEVICE_TYPE_UNKNOWN.
                    switch (device.getDevice().getType()) {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            deviceTypeText = "DEVICE_TYPE_CLASSIC";
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            deviceTypeText = "DEVICE_TYPE_LE";
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            deviceTypeText = "DEVICE_TYPE_DUAL";
                            break;
                    }
                    event.putCustomAttribute("bluetoothType", deviceTypeText);
                    // Both the full and the major class ids are recorded as numbers, and the major
                    // class is also turned into a name below.
                    event.putCustomAttribute("bluetoothClassId", device.getDevice().getBluetoothClass().getDeviceClass());
                    event.putCustomAttribute("bluetoothClassMajorId", device.getDevice().getBluetoothClass().getMajorDeviceClass());
                    // A major class not listed in the switch keeps "unknown".
                    String className = "unknown";
                    switch (device.getDevice().getBluetoothClass().getMajorDeviceClass()) {
                        case BluetoothClass.Device.Major.AUDIO_VIDEO:
                            className = "AUDIO_VIDEO";
                            break;
                        case BluetoothClass.Device.Major.COMPUTER:
                            className = "COMPUTER";
                            break;
                        case BluetoothClass.Device.Major.HEALTH:
                            className = "HEALTH";
                            break;
                        case BluetoothClass.Device.Major.IMAGING:
                            className = "IMAGING";
                            break;
                        case BluetoothClass.Device.Major.MISC:
                            className = "MISC";
                            break;
                        case BluetoothClass.Device.Major.NETWORKING:
                            className = "NETWORKING";
                            break;
                        case BluetoothClass.Device.Major.PERIPHERAL:
                            className = "PERIPHERAL";
                            break;
                        case BluetoothClass.Device.Major.PHONE:
                            className = "PHONE";
                            break;
                        case BluetoothClass.Device.Major.TOY:
                            className = "TOY";
                            break;
                        case BluetoothClass.Device.Major.UNCATEGORIZED:
                            className = "UNCATEGORIZED";
                            break;
                        case BluetoothClass.Device.Major.WEARABLE:
                            className = "WEARABLE";
                            break;
                    }
                    event.putCustomAttribute("bluetoothClassText", className);
                    event.putCustomAttribute("bluetoothMac", device.getDevice().getAddress());
                    // Zero marks success. Any other code adds isError, the raw errorCode and, when
                    // ERROR_NAMES knows the code, its name.
                    if (errorCode == 0) {
                        event.putCustomAttribute("isSuccess", "true");
                    } else {
                        event.putCustomAttribute("isError", "true");
                        event.putCustomAttribute("errorCode", errorCode);
                        if (ERROR_NAMES.containsKey(errorCode)) {
                            event.putCustomAttribute("errorText", ERROR_NAMES.get(errorCode));
                        }
                    }

                    // getUuids can return null when the device's services are not known, so the
                    // loop runs only over a non-null array. bluetoothHFP is set if any entry
                    // equals the hands-free service UUID.
                    ParcelUuid[] uuids = device.getDevice().getUuids();
                    if (uuids != null) {
                        for (ParcelUuid id : uuids) {
                            if (id.getUuid().equals(BatteryService.HANDSFREE_SERVICE_UUID)) {
                                event.putCustomAttribute("bluetoothHFP", "true");
                            }
                        }
                    }
                    Answers.getInstance().logCustom(event);
                } catch (Exception e1) {
                    System.out.println(e1);
                }
            }
        });
    }
}
