package app.bluetooth.control;

/**
 * String ids of the app's resources, under the names their users read.
 */
public abstract class StringRes {
  // BrightnessDialog: neutral button, title
  public static final int i = R.string.dialog_ok;
  public static final int j = R.string.brightness_title;
}
