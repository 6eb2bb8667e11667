package app.bluetooth.control;

/**
 * Strings of the Bluetooth connect messages, the device list popup and the brightness dialog
 * (j its title, i its button).
 */
public abstract class StringRes {
  public static final int msgConnectLimit = R.string.ble_connect_limit;
  public static final int retryTitle = R.string.ble_retry_title;
  public static final int retryMessage = R.string.ble_retry_message;
  public static final int retry = R.string.ble_retry;
  public static final int cancel = R.string.ble_cancel;
  public static final int ok = R.string.ble_ok;
  public static final int unknownDevice = R.string.ble_unknown_device;
  public static final int j = R.string.brightness_title;
  public static final int i = R.string.dialog_ok;
}
