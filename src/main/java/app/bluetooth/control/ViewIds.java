package app.bluetooth.control;

/**
 * Compile-time constants: other classes inline these values, so changing one means recompiling
 * those classes. Layout ids, pinned to these values in res/values/public_ble.xml: layoutItem is a
 * row of the Bluetooth device list, layoutDialog the list popup, c the brightness dialog.
 */
public abstract class ViewIds {
  public static final int layoutItem = 2131296267;
  public static final int layoutDialog = 2131296290;
  public static final int c = 2131296333;
  public static final int fourthViewId = 2131296339;
}
