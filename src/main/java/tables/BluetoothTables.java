package tables;

/**
 * Step tables of the Bluetooth device list popup (steps 0..15). The device's own tables are not
 * known; these are placeholders that agree with each other: strengthTable holds the percent the
 * popup shows (25 + 5 * step), frequencyTable the rate in Hz, and frequencyCodes the same rate as
 * two hex digits per step.
 */
public abstract class BluetoothTables {

    public static int[] strengthTable = {25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100};

    public static float[] frequencyTable = {1, 2, 3, 4, 5, 6, 8, 10, 15, 20, 30, 40, 50, 60, 80, 100};

    public static int[] frequencyCodes = {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 8, 0, 10,
            0, 15, 1, 4, 1, 14, 2, 8, 3, 2, 3, 12, 5, 0, 6, 4};
}
