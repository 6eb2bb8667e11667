/*
 * Republishes R.id view ids as public static int constants of an abstract class, so other classes
 * can name these views through IdRes; the class holds no state and, being abstract, cannot be
 * instantiated directly.
 */
package app.bluetooth.control;

/**
 * View ids of the Bluetooth device list popup (layouts bluetooth_device_list and
 * bluetooth_device_item) and of the brightness dialog (y, z, b).
 */
public abstract class IdRes {
  public static final int selectAllCheck = R.id.selectAllCheck;
  public static final int titleText = R.id.titleText;
  public static final int deviceList = R.id.deviceList;
  public static final int cancelArea = R.id.cancelArea;
  public static final int closeButton = R.id.closeButton;
  public static final int refreshButton = R.id.refreshButton;
  public static final int logEdit = R.id.logEdit;
  public static final int deviceName = R.id.deviceName;
  public static final int deviceAddress = R.id.deviceAddress;
  public static final int connectIcon = R.id.connectIcon;
  public static final int runButton = R.id.runButton;
  /**
   * Each of the three adjustable values has a down/up pair here and a text view of its own below
   * (frequencyText, widthText, strengthText).
   */
  public static final int frequencyDown = R.id.frequencyDown;
  public static final int frequencyUp = R.id.frequencyUp;
  public static final int widthDown = R.id.widthDown;
  public static final int widthUp = R.id.widthUp;
  public static final int strengthDown = R.id.strengthDown;
  public static final int strengthUp = R.id.strengthUp;
  public static final int ledToggle = R.id.ledToggle;
  public static final int frequencyText = R.id.frequencyText;
  public static final int widthText = R.id.widthText;
  public static final int strengthText = R.id.strengthText;
  /**
   * The expand icon is listed next to three details rows, three extra rows and an action row.
   */
  public static final int expandIcon = R.id.expandIcon;
  public static final int detailsRow = R.id.detailsRow;
  public static final int secondDetailsRow = R.id.secondDetailsRow;
  public static final int thirdDetailsRow = R.id.thirdDetailsRow;
  public static final int extraRow = R.id.extraRow;
  public static final int secondExtraRow = R.id.secondExtraRow;
  public static final int thirdExtraRow = R.id.thirdExtraRow;
  public static final int actionRow = R.id.actionRow;
  /** Ring volume bar. */
  public static final int y = R.id.ring_volume_bar;
  /** Screen brightness bar. */
  public static final int z = R.id.brightness_bar;
  /** Automatic brightness check box. */
  public static final int b = R.id.auto_brightness_box;
}
