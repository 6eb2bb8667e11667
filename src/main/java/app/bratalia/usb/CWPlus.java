package app.bratalia.usb;

import tables.BluetoothTables;

/**
 * Output levels of the brataLia device.
 */
public class CWPlus {
    /**
     * Strength in percent for each step 0..15, the steps of the Bluetooth devices' popup, so its
     * length bounds the strength step.
     */
    public static final int[] strengthTable = BluetoothTables.strengthTable;
}
