package dev.mhr.smithy;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Outline and collision of the 2x2x2 smithy, cut into its eight cells. The smithy is drawn once in
 * pixels over its whole 32x32x32 footprint, front toward north, then turned about the footprint's
 * centre for each facing and clipped per cell.
 */
public final class SmithyShapes {
    // Boxes {x0, y0, z0, x1, y1, z1} in pixels from the anchor corner, facing north.
    private static final double[][] BOXES = {
            // Stone base and the worktop over it.
            { 1, 0, 1, 31, 12, 31 },
            { 0, 12, 0, 32, 16, 32 },
            // Forge hood along the back half.
            { 2, 16, 18, 30, 28, 31 },
            { 6, 28, 20, 26, 32, 29 },
            // Anvil at the front: foot, waist and face.
            { 6, 16, 4, 14, 18, 12 },
            { 8, 18, 5, 12, 22, 11 },
            { 4, 22, 3, 16, 26, 13 },
    };
    /**
     * Indexed by quarter turns clockwise from north, then part x, y and z.
     */
    private static final VoxelShape[][][][] PARTS = new VoxelShape[4][2][2][2];

    static {
        for (int turns = 0; turns < 4; turns++)
            for (int x = 0; x < 2; x++)
                for (int y = 0; y < 2; y++)
                    for (int z = 0; z < 2; z++) PARTS[turns][x][y][z] = cut(turns, x, y, z);
    }

    private static VoxelShape cut(int turns, int partX, int partY, int partZ) {
        VoxelShape shape = Shapes.m_83040_();
        int[] cell = { partX * 16, partY * 16, partZ * 16 };
        for (double[] box : BOXES) {
            double[] moved = box.clone();
            // Each turn is a quarter turn clockwise seen from above about the footprint centre:
            // the north front (low z) ends up east (high x).
            for (int turn = 0; turn < turns; turn++) {
                double x0 = 32 - moved[5], x1 = 32 - moved[2];
                moved[2] = moved[0];
                moved[5] = moved[3];
                moved[0] = x0;
                moved[3] = x1;
            }
            boolean empty = false;
            for (int axis = 0; axis < 3; axis++) {
                moved[axis] = Math.max(moved[axis], cell[axis]) - cell[axis];
                moved[axis + 3] = Math.min(moved[axis + 3], cell[axis] + 16) - cell[axis];
                if (moved[axis + 3] <= moved[axis]) empty = true;
            }
            if (!empty)
                shape = Shapes.m_83110_(shape, Block.m_49796_(moved[0], moved[1], moved[2], moved[3], moved[4], moved[5]));
        }
        return shape;
    }

    /**
     * The part of the smithy lying in the cell (partX, partY, partZ) from the anchor, in that
     * cell's block units. A vertical facing reads as north.
     */
    public static VoxelShape part(Direction facing, int partX, int partY, int partZ) {
        int turns = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0;
        return PARTS[turns][partX & 1][partY & 1][partZ & 1];
    }

    private SmithyShapes() {}
}
