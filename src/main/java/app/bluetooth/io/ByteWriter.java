package app.bluetooth.io;

/**
 * Writes raw bytes to a device and returns how many were written.
 */
public interface ByteWriter {
    int write(int deviceType, byte[] data) throws Exception;
}
