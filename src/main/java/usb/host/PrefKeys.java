package usb.host;

/**
 * Log tag and the preference file and keys where UsbHostCtrl keeps its attach state.
 */
public class PrefKeys {
	public static final String logTag = "UsbHostCtrl";
	public static final boolean verbose = false;
	public static final String prefsName = "UsbHostCtrl";
	public static final String savedDeviceStateKey = "savedDeviceState";
	public static final String savedAttachedKey = "savedAttached";
}
