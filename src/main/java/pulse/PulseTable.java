package pulse;

/**
 * Pulse widths in microseconds by width step: step n is n x 50 us, steps 1..15 are selectable.
 */
public class PulseTable {
    public static final int[] widths = {0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700, 750};
}
