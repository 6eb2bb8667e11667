package app.bluetooth.io;

/**
 * Feature-report I/O with a device: write returns the transferred count, read returns the reply
 * to the request it is given.
 */
public interface DataChannel {
    int write(int deviceType, byte[] data) throws InterruptedException;

    byte[] read(int deviceType, byte[] request);
}
