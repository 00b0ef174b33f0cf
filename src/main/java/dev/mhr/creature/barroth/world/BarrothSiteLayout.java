/*
 * Decides which block the site places at each offset from its center. Offsets outside a 32-block
 * circle get null, below y 0 get fill, y 0 is a floor that becomes bottom slabs within radius 28,
 * and trunk columns rise above it. Mode 1 adds a second, shorter trunk.
 */
package dev.mhr.creature.barroth.world;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Block layout of the Barroth site, relative to its center. */
public final class BarrothSiteLayout {
    public static final int RADIUS = 32;
    private final long seed;
    private final boolean feeding;
    public BarrothSiteLayout(long seed, int mode) { this.seed = seed; this.feeding = mode == 1; }
    private double noise(int x, int z) {
        long n = seed + x * 341873128712L + z * 132897987541L;
        n = (n ^ (n >>> 29)) * 2685821657736338717L;
        return ((n >>> 40) / 16777216.0);
    }
    public double radius(int x, int z) { return Math.hypot(x, z) / RADIUS; }
    public boolean pond(int x, int z) { return x*x+z*z <= 28*28; }

    public BlockState block(int x, int y, int z) {
        double r = radius(x,z);
        if (r > 1) return null;
        if (y < 0) return (y == -1 ? Blocks.f_50062_ : Blocks.f_50069_).m_49966_();
        if (y == 0) return pond(x,z)
                ? Blocks.f_50406_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM).m_61124_(SlabBlock.f_56354_, true)
                : Blocks.f_49992_.m_49966_();
        for (int[] tree : feeding ? new int[][]{{-17,-10,9},{18,9,7}} : new int[][]{{-17,-10,9}}) {
            double tr = Math.hypot(x - tree[0], z - tree[1]);
            // Trunks taper. For the 9-tall trunk the radius is 2.6 up to y 2, 1.9 for y 3 to 7,
            // and 1.3 at y 8 and 9.
            double trunkRadius = y <= 2 ? 2.6 : y >= tree[2]-1 ? 1.3 : 1.9;
            if (y <= tree[2] && tr <= trunkRadius)
                return (y % 4 == 0 ? Blocks.f_50471_ : Blocks.f_50062_).m_49966_();
        }
        // Every other in-circle cell above the floor gets this block, so the piece overwrites the
        // space above the floor.
        return Blocks.f_50016_.m_49966_();
    }
    /** Chest offsets relative to the site center. */
    public static final int[][] CHESTS = {{-6,1,30},{6,1,-30}};
}
