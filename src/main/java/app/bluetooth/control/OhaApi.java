package app.bluetooth.control;

/**
 * The device facade. GAP(facade): for now it holds only the OLink requests that OLinkCtrl reads;
 * the [facade] issue brings the rest of the class.
 */
public class OhaApi {

	/**
	 * OLink request [command, parameter] that reads a sub-device's model name (the 0106 read-model
	 * command of the brataLia devices).
	 */
	public static final byte[] findDevById = {0x01, 0x06};

	/**
	 * OLink request [command, parameter] that reads a sub-device's URL (the 0103 read-URL command).
	 */
	public static final byte[] findDevByModelUrl = {0x01, 0x03};
}
