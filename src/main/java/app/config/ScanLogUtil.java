package app.config;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Bluetooth ids and advertising records: 16-bit ids on the Bluetooth base UUID, and the name a
 * device advertises in its manufacturer data.
 */
public abstract class ScanLogUtil {

    /**
     * The 16-bit id on the base UUID: 0x2220 gives 00002220-0000-1000-8000-00805f9b34fb.
     */
    public static UUID toUuid(long shortId) {
        return new UUID((shortId << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    public static ParcelUuid toParcelUuid(long shortId) {
        return new ParcelUuid(toUuid(shortId));
    }

    public static String describe(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return device.getAddress() + " rssi=" + rssi + " record=" + HexUtil.bytesToHex(scanRecord);
    }

    /**
     * Walks the record's length-type-data structures and returns the manufacturer data (type 0xFF)
     * after its 2-byte company id as ASCII, or null when there is none.
     */
    public static String parseManufacturerName(byte[] scanRecord) {
        int i = 0;
        while (i + 1 < scanRecord.length && scanRecord[i] > 0) {
            int length = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && length > 3 && i + length < scanRecord.length) {
                return new String(scanRecord, i + 4, length - 3);
            }
            i += length + 1;
        }
        return null;
    }
}
