package usb.host;

/**
 * One block of bytes received from a device, queued until it is handed on.
 */
public class ReceivedChunk {

    private final byte[] data;

    public ReceivedChunk(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
