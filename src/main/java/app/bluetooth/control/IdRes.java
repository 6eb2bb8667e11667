package app.bluetooth.control;

/**
 * View ids of the app's layouts, under the names their users read.
 */
public abstract class IdRes {
  // BrightnessDialog: ring volume bar, screen brightness bar, automatic brightness box
  public static final int y = R.id.ring_volume_bar;
  public static final int z = R.id.brightness_bar;
  public static final int b = R.id.auto_brightness_box;
}
