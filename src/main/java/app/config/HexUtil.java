package app.config;

import java.nio.charset.Charset;

/**
 * Renders packets for the Bluetooth code. Hex is upper case without separators, because the
 * receive path matches replies such as "08190C" and "55AA" case-sensitively.
 */
public abstract class HexUtil {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Printable ASCII as it is, every other byte as '.'.
     */
    public static String bytesToAscii(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return builder.toString();
    }

    /**
     * The bytes read as UTF-8 text.
     */
    public static String bytesToText(byte[] bytes) {
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Same as bytesToHex; the device read tasks log with it.
     */
    public static String toHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }
}
