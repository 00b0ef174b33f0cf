package dev.mhr.guild;

/**
 * Layout of the quest board: three cells wide and two high, one cell deep, standing on two posts at
 * its outer ends. Everything is given for a board facing north; GuildBoard turns it for the other
 * facings. The board is mirror-symmetric in x and its depth is centred in the cell, as
 * GuildBoard.mirror and GuildBoard.getShape expect.
 */
public final class GuildBoardGeometry {
    /**
     * Per part, its cell {x to the facing's clockwise side, y up, z away from the facing}. Part 0
     * is the outline block and sits on the root; part 1 is the root.
     */
    public static final int[][] OFFSETS = {
            { 0, 0, 0 },
            { 0, 0, 0 },
            { -1, 0, 0 },
            { 1, 0, 0 },
            { -1, 1, 0 },
            { 0, 1, 0 },
            { 1, 1, 0 },
    };

    /**
     * The parts a built board consists of; part 0 only ever stands alone.
     */
    public static final int[] ACTIVE_PARTS = { 1, 2, 3, 4, 5, 6 };

    /**
     * Boxes {x0, y0, z0, x1, y1, z1} in pixels from the root cell's corner.
     */
    public static final double[][] COLLISION = {
            // Left and right posts, full height.
            { -14, 0, 6, -10, 32, 10 },
            { 26, 0, 6, 30, 32, 10 },
            // The panel between them, raised off the ground.
            { -10, 8, 7, 26, 30, 9 },
            // A top rail over the whole width.
            { -16, 30, 6, 32, 32, 10 },
    };

    /**
     * The outline {x0, y0, z0, x1, y1, z1} in blocks, covering every COLLISION box. BOUNDS[2] is the
     * front face.
     */
    public static final double[] BOUNDS = { -1, 0, 6 / 16D, 2, 2, 10 / 16D };

    /**
     * The cells under the two posts.
     */
    public static final int[][] SUPPORTS = {
            { -1, 0, 0 },
            { 1, 0, 0 },
    };

    private GuildBoardGeometry() {}
}
