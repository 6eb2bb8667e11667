/*
 * Turns a brightness choice index into screen-brightness changes, and posts each change through
 * the handler given at construction so the window update runs on that handler's thread. onIndex is
 * the entry point. An index of -1 records the system brightness mode and applies level 0 through
 * setValue, and -2 restores the default. An index of 0 only marks state and shows a toast. A
 * positive index records the value and may show a toast. The fields keep their values across
 * calls, so the savedMode read for an index of -1 decides which branch later positive indexes
 * take.
 */
package com.syvimex.home;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import app.util.AppLog;
import app.util.PopupHelper;

public class BrightnessController {
    Context context;
    Handler handler;
    /**
     * The percent and maximum toasts in onIndex appear only while this is true, and it starts
     * false.
     */
    boolean toastEnabled = false;
    boolean manualMode = false;
    int lastValue = -1;
    /**
     * Holds -1 at first, 0 after a custom or positive index, and -2 after index 0, which is the
     * same code setValue treats as a request for the default.
     */
    int state = -1;

    int savedBrightness = -1;
    /**
     * Stays -1 until an index of -1 reads the setting, and also stays unchanged if that read
     * throws SettingNotFoundException.
     */
    int savedMode = -1;
    /**
     * The posted runnable reads this when it runs, not when it is posted, so two quick setValue
     * calls can both apply the later value.
     */
    int pendingValue = 0;

    BrightnessController(Context context_, Handler handler_) {
        context = context_;
        handler = handler_;
    }

    boolean setBrightnessModeDefault() {
        AppLog.logInfo("SetLightness.SetScreenBrightnessModeDefault()");

        ContentResolver contentResolver = context.getContentResolver();
        // Posting defers the change, so this returns true before the brightness has actually been
        // restored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // -1 restores the system default brightness
                PopupHelper.setScreenBrightness(context, -1);
            }
        });
        return true;
    }

    protected boolean onIndex(int _index) {
        ContentResolver contentResolver = context.getContentResolver();
        AppLog.logInfo("SetLightness._index=" + _index);
        if (_index == -1) {
            //set custom
            manualMode = true;
            try {
                savedMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Both branches set state to 0, and only the non-automatic branch also records the
            // current manual level, or -1 when the setting is missing.
            if (savedMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                state = 0;
            } else {
                savedBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1);
                state = 0;
            }
            // state is 0 here, so this posts brightness level 0 and returns true.
            return setValue(state);
        } else if (_index == -2) {// default
            manualMode = false;
            return setBrightnessModeDefault();
        } else if (_index == 0) {
            // No brightness change happens for index 0, because only a toast is shown and the
            // method falls through to return false.
            state = -2;
            Toast.makeText(context, String.format("%s", context.getString(R.string.new_item_light_default)), Toast.LENGTH_SHORT).show();
        } else {
            // A positive index is only recorded and shown, not applied. With toasts on, 100 shows
            // the maximum text and 40 shows the custom text followed by "40%".
            lastValue = _index;
            if (savedMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                state = 0;

                if (toastEnabled) {
                    if (_index == 100) {
                        Toast.makeText(context, String.format("%s", context.getString(R.string.new_item_light_max)), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, String.format("%s%d%%", context.getString(R.string.new_item_light_custom), lastValue), Toast.LENGTH_SHORT).show();
                }
            } else {
                savedBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1);
                state = 0;
                if (toastEnabled) {
                    if (lastValue == 100) {
                        Toast.makeText(context, String.format("%s", context.getString(R.string.new_item_light_max)), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, String.format("%s%d%%", context.getString(R.string.new_item_light_custom), lastValue), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Reached for index 0 and for every positive index, none of which post a brightness
        // change.
        return false;
    }

    protected boolean setValue(int _value) {
        if (_value == -2) {
            return setBrightnessModeDefault();
        } else if (_value < 0 || _value > 256) {
            return false;
        }

        pendingValue = _value;
        handler.post(new Runnable() {
            @Override
            public void run() {
                PopupHelper.setScreenBrightness(context, pendingValue);
            }
        });
        return true;
    }
}
