/*
 * Checks two kinds of multi-block geometry on the started host. The first test places a quest
 * board root for two facings on the server thread. It then reads back the block at each active
 * part position and checks that the part number and the way back to the root agree. The second
 * test compares the smithy's per-cell collision shapes under quarter turns. It uses the volume
 * helper, which sums the shape's boxes.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.guild.GuildBoard;
import dev.mhr.guild.GuildBoardGeometry;
import dev.mhr.guild.GuildModule;
import dev.mhr.smithy.SmithyShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;

class BlocksTest {
    @Test
    void aPlacedQuestBoardAssemblesEveryPartAroundItsRoot() {
        BlockPos root = new BlockPos(12, 64, -12);
        for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST}) {
            // The east board sits at a position derived from the root, so it is placed apart from
            // the north board.
            BlockPos at = facing == Direction.NORTH ? root : root.m_6630_(4);
            // The root state is set with update flag 3, and then the block's placement hook runs
            // with the host player. The callable returns null because only its side effects
            // matter.
            Started.onServer(() -> {
                GuildBoard board = (GuildBoard) GuildModule.BOARD.get();
                BlockState state = board.m_49966_().m_61124_(GuildBoard.f_54117_, facing).m_61124_(GuildBoard.PART, 1);
                Started.HOST.level.m_7731_(at, state, 3);
                board.m_6402_(Started.HOST.level, at, state, Started.HOST.player, ItemStack.f_41583_);
                return null;
            });
            for (int part : GuildBoardGeometry.ACTIVE_PARTS) {
                BlockState placed = Started.HOST.level.m_8055_(GuildBoard.partPos(at, facing, part));
                assertEquals(part, placed.m_61143_(GuildBoard.PART));
                // Mapping each part position back to the root checks that partPos and rootPos
                // invert each other for every active part and both facings.
                assertEquals(at, GuildBoard.rootPos(GuildBoard.partPos(at, facing, part), placed));
            }
        }
    }

    /**
     * Each box must lie inside the unit block. For example, a box spanning 0..1, 0..0.5 and 0..1
     * adds 0.5 to the sum.
     */
    private static double volume(VoxelShape shape) {
        double sum = 0;
        for (AABB box : shape.m_83299_()) {
            assertTrue(box.f_82288_ >= 0 && box.f_82289_ >= 0 && box.f_82290_ >= 0 && box.f_82291_ <= 1 && box.f_82292_ <= 1 && box.f_82293_ <= 1);
            sum += (box.f_82291_ - box.f_82288_) * (box.f_82292_ - box.f_82289_) * (box.f_82293_ - box.f_82290_);
        }
        return sum;
    }

    @Test
    void theSmithyIsTurnedWithItsFacing() {
        Direction[] turns = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int turn = 1; turn < 4; turn++)
            for (int x = 0; x < 2; x++)
                for (int y = 0; y < 2; y++)
                    for (int z = 0; z < 2; z++) {
                        // A quarter turn clockwise, seen from above, moves cell (x, z) to (1 - z, x).
                        int tx = x, tz = z;
                        // Cell (1, 0) becomes (1, 1) after one turn, because nx = 1 - 0. A second
                        // turn makes it (0, 1).
                        for (int i = 0; i < turn; i++) {
                            int nx = 1 - tz;
                            tz = tx;
                            tx = nx;
                        }
                        // Only the volumes are compared, within 1e-9. The message names the facing
                        // and the x, y, z digits of the cell.
                        assertEquals(volume(SmithyShapes.part(Direction.NORTH, x, y, z)),
                                volume(SmithyShapes.part(turns[turn], tx, y, tz)), 1e-9, turns[turn] + " " + x + y + z);
                    }
        // Without this check, empty shapes everywhere would pass, since zero equals zero.
        assertTrue(volume(SmithyShapes.part(Direction.NORTH, 0, 0, 0)) > 0);
    }
}
