package app.bluetooth.io;

/**
 * Device status from a running program: oK and cancel tell how it ended, programEnd that it did.
 */
public interface StatusListener {
    void onStatus(int deviceType, String key, String name, boolean oK, boolean cancel, boolean programEnd);
}
