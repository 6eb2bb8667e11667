package olink;

/**
 * <b>> |-- olink.OLinkInterface</b><br>
 *
 * Callbacks used by OLinkCtrl to talk to the attached device and to report plug-in / plug-out.
 *
 */
public interface OLinkInterface {

	/**
	 * Reports an inserted sub device.
	 *
	 * @param	deviceId
	 *
	 *			Need the Device ID which inserted
	 * @param	model
	 *
	 *			Device model name
	 * @param	url
	 *
	 *			Device URL
	 *
	 * @return	void
	 */
	public abstract void subDevPlugIn(int deviceId, String model, String url) throws Exception;

	/**
	 * Reports a removed sub device.
	 *
	 * @param	deviceId
	 *
				Need the Device ID which removed
	 * @return	void
	 */
	public abstract void subDevPlugOut(int deviceId) throws Exception;

	/**
	 * Builds the data that is sent for a command.
	 *
	 * @param	command
	 *
				command
	 * @param	data
	 *
	 *			data
	 *
	 * @return	byte[]
	 *
	 *			data to be sent by OLinkCtrl.sendOLinkCmd()
	 */
	public byte[] exchangeCmd(byte command, byte[] data);

	public abstract void sendPacket(int deviceId, byte[] sendPktByte) throws Exception;

}
