package app.config;

import java.nio.charset.Charset;

import usb.host.UsbHostCtrl;

/**
 * Renders packets for the Bluetooth code. Hex is upper case without separators, because the
 * receive path matches replies such as "08190C" and "55AA" case-sensitively.
 */
public abstract class HexUtil {

    public static String bytesToHex(byte[] bytes) {
        return UsbHostCtrl.toHex(bytes);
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
}
