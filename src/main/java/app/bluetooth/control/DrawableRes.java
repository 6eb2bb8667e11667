package app.bluetooth.control;

/**
 * Icons of the Bluetooth device list popup's rows and of the polling service's notification.
 */
public abstract class DrawableRes {
  public static final int ledOn = R.drawable.ble_led_on;
  public static final int ledOff = R.drawable.ble_led_off;
  public static final int collapsedIcon = R.drawable.ble_collapsed;
  public static final int expandedIcon = R.drawable.ble_expanded;
  public static final int connectedIcon = R.drawable.ble_connected;
  public static final int disconnectedIcon = R.drawable.ble_disconnected;
  public static final int runActiveIcon = R.drawable.ble_run_active;
  public static final int runIdleIcon = R.drawable.ble_run_idle;
  // PollingService: the small icon of its foreground notification (the app's icon)
  public static final int notificationIcon = R.drawable.ic_launcher;
}
