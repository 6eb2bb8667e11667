package usb.host;

/**
 * One report read from the IN endpoint, as UsbHostCtrl queues it for its dispatcher.
 */
public class ReceivedChunk {

	private byte[] data;

	public ReceivedChunk(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
