package app.bluetooth.control;

/**
 * Compile-time constants: other classes inline these values, so changing one means recompiling
 * those classes.
 */
public abstract class ViewIds {
  public static final int firstViewId = 2131296267;
  public static final int secondViewId = 2131296290;
  public static final int thirdViewId = 2131296333;
  public static final int fourthViewId = 2131296339;
  // BrightnessDialog's layout
  public static final int c = R.layout.brightness_dialog;
}
