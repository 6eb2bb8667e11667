/*
 * Shows a dialog whose first bar sets the ring stream volume, whose second bar writes the system
 * screen brightness, and whose checkbox toggles automatic brightness mode. showBrightnessDialog
 * loads the current values, then attaches listeners that write each change straight to the system.
 * The fields are static, so each call replaces the context, manager and views that the listeners
 * of earlier dialogs also use.
 */
package app.bratalia.core;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import app.bluetooth.control.IdRes;
import app.bluetooth.control.StringRes;
import app.bluetooth.control.ViewIds;

public abstract class BrightnessDialog {

private static CheckBox autoBrightnessBox;
private static ContentResolver contentResolver;
private static SeekBar brightnessBar;
private static Context context;
private static AudioManager audioManager;

public static void showBrightnessDialog(Context context1) {
  context = context1;
  View transactionView = LayoutInflater.from(context1).inflate(ViewIds.c, null);
  SeekBar seekbar = (SeekBar) transactionView.findViewById(IdRes.y);
  brightnessBar = (SeekBar) transactionView.findViewById(IdRes.z);
  autoBrightnessBox = (CheckBox) transactionView.findViewById(IdRes.b);
  audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  // The bar runs from 0 to the ring stream's maximum, so progress maps directly onto a volume
  // index.
  final int audioKey = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
  seekbar.setMax(audioKey);
  seekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
  // The listener is attached after setProgress, so showing the current volume writes nothing back;
  // fromUser is ignored, so later programmatic changes also set the volume.
  seekbar.setOnSeekBarChangeListener(
    new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setMediaVolume(progress);
      }
    });

  contentResolver = context.getContentResolver();
  // 255 is the top of the SCREEN_BRIGHTNESS range, so bar progress is stored unscaled.
  brightnessBar.setMax(255);
  int autoBrightnessMode = 0;
  // If either read throws, the mode stays 0 (manual) and setProgress is skipped, so the bar shows
  // 0.
  try {
    int brightnessLevel = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
    autoBrightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == 1
      ? 1 : 0;
    brightnessBar.setProgress(brightnessLevel);
  } catch (Settings.SettingNotFoundException e) {
    e.printStackTrace();
  }

  brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      setScreenBrightness(progress);
    }
  });

  autoBrightnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton group, boolean checkedId) {

      // The bar is disabled in automatic mode and re-enabled in manual mode, where its writes set
      // the level.
      if (checkedId) {
        autoBrightnessBox.setChecked(true);
        brightnessBar.setEnabled(false);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
          Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
      } else {
        autoBrightnessBox.setChecked(false);
        brightnessBar.setEnabled(true);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
          Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      }
    }
  });

  // The box listener is already attached, so this setChecked also runs it and writes automatic
  // mode again.
  if (autoBrightnessMode == 1) {
    autoBrightnessBox.setChecked(true);
    brightnessBar.setEnabled(false);
  }

  // The neutral button has no action and only dismisses the dialog; every change was already
  // written as it happened.
  new AlertDialog.Builder(context1).setView(transactionView)
    .setTitle(context.getString(StringRes.j))
    .setNeutralButton(context.getString(StringRes.i),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      })
    .setCancelable(true)
    .create()
    .show();
}

private static boolean setScreenBrightness(int value) {
  ContentResolver resolver = context.getContentResolver();
  return Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
}

private static void setMediaVolume(int volume) {
  audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
}
}
