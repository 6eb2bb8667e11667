package app.bratalia.usb;

/**
 * Output levels of the brataLia device.
 */
public class CWPlus {
    /**
     * Strength in percent for each step 0..15 (25% at step 0, 5% more per step), so its length
     * bounds the strength step.
     */
    public static final int[] strengthTable = {25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100};
}
