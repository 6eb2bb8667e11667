/*
 * Thirteen base image names; an array index is a grid position, and each name builds file and
 * asset names.
 */
package app.massage;

public abstract class PositionNames {
    public static final String[] POSITION_IMAGE_NAMES = {"positions_1", "positions_2", "positions_3", "positions_4",
            "positions_5", "positions_6", "positions_7", "positions_8", "positions_9", "positions_10", "positions_11",
            "positions_12", "positions_13"};
}
