package dev.mhr.worldgen.khezu;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Deterministic procedural blueprint of the Khezu den, in block coordinates relative to its centre.
 */
public final class DenLayout {
    /**
     * Must cover the farthest outline at radius 1.12. The east wing reaches 24 + 9 × 1.12 ≈ 34,
     * the west wing -25 - 8 × 1.12 ≈ -34, and the chests sit at ±30.
     */
    public static final int EXTENT = 36;
    /**
     * The highest roof is round(17 + 1.2) = 18, and block allows 3 layers above it, giving 21.
     * That fits under 22.
     */
    public static final int TOP = 22;
    public static final int[][] CHESTS = {{-30, 1, 8}, {29, 1, -10}, {9, 1, 28}};
    /** Horizontal centres of the dome's support pillars. */
    public static final int[][] PILLARS = {{-14, -9}, {8, 12}, {-8, 14}, {15, -8}};

    private final long seed;

    public DenLayout(long seed) {
        this.seed = seed;
    }

    /** Stateless SplitMix-style hash of the seed and coordinates, in [0, 1). */
    private double noise(int x, int y, int z) {
        // The long multiply overflows by design and just wraps. The same inputs always hash to the
        // same value.
        long v = seed + x * 341873128712L + y * 132897987541L + z * 42317861L;
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        // This keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1).
        return ((v ^ (v >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    /** Normalized horizontal distance to the warped den outline; values above one lie outside the chamber. */
    public double radius(int x, int z) {
        // The coordinates are scaled to the ellipse's semi-axes of 24 and 19, so theta is an
        // elliptic angle.
        double theta = Math.atan2(z / 19.0, x / 24.0);
        // Angular warp makes the rim noncircular.
        double rim = 1.0 + 0.045 * Math.sin(theta * 5.0 + (seed % 13)) + 0.025 * Math.cos(theta * 9.0);
        // At x = 24, z = 0 with rim 1 this gives exactly 1.0, which is the edge of the main
        // ellipse.
        double main = Math.sqrt((double) x * x / 576.0 + (double) z * z / 361.0) / rim;
        // Side wings extend the main ellipse to the west, east and rear.
        double westWing = Math.hypot((x + 25) / 8.0, (z - 7) / 8.0);
        double eastWing = Math.hypot((x - 24) / 9.0, (z + 12) / 7.0);
        double southWing = Math.hypot((x - 6) / 9.0, (z - 23) / 8.0);
        // Taking the minimum makes a point count as inside whenever it lies inside any of the four
        // shapes.
        return Math.min(main, Math.min(westWing, Math.min(eastWing, southWing)));
    }

    /** Roof height, dropping toward the rim with a gentle ripple. */
    public int ceiling(int x, int z) {
        double r = radius(x, z);
        // At the centre (r = 0) the roof is about 17. From r = 1 outward it is about 12. The
        // ripple adds ±1.2, so the roof always falls between 11 and 18.
        double height = 17.0 - 5.0 * Math.pow(Math.min(1.0, r), 4.0) + 1.2 * Math.sin(x * 0.18) * Math.cos(z * 0.16);
        return (int) Math.round(height);
    }

    /** Whether the point lies inside one of the wavy support pillars, which widen at the foot and the top. */
    public boolean pillar(int x, int y, int z) {
        for (int i = 0; i < PILLARS.length; i++) {
            // Pillar 0 is also stretched along x by the 1.35 divisor below.
            double base = i == 0 ? 2.7 : i == 1 ? 1.8 : i == 2 ? 2.2 : 1.65;
            // Example: at y = 14, pillar 1 has a radius of 1.8 + 4 × 0.19 = 2.56.
            double rx = base + (y < 3 ? 0.65 : 0) + (y > 10 ? (y - 10) * 0.19 : 0);
            double dx = (x - PILLARS[i][0] + 0.35 * Math.sin(y * 0.4 + i)) / (i == 0 ? 1.35 : 1.0);
            double dz = z - PILLARS[i][1] + 0.24 * Math.cos(y * 0.24 + i);
            if (dx * dx + dz * dz <= rx * rx) return true;
        }
        return false;
    }

    /** Returns the block at a coordinate relative to the den centre, or null when it lies outside the den. */
    public BlockState block(int x, int y, int z) {
        double r = radius(x, z);
        int roof = ceiling(x, z);
        // These limits match the loop bounds in DenPiece: y from -3 to TOP, and r up to 1.12,
        // which is a solid shell beyond the rim.
        if (r > 1.12 || y < -3 || y > roof + 3) return null;

        // Gentle, overlapping folds keep the ribbed surface organic while remaining deterministic.
        double stratum = 0.5 + 0.23 * Math.sin(x * 0.11 + z * 0.07 + seed % 19) + 0.20 * Math.cos(z * 0.13 - y * 0.16)
                + 0.08 * Math.sin(x * 0.31 + y * 0.23);
        // Wavy wall limit that tightens above y = 8.
        double wallLimit = 1.0 - 0.065 * Math.sin(y * 0.31 + x * 0.11) * Math.cos(z * 0.18) - Math.max(0, y - 8) * 0.024;
        // Shallow basin in the east wing.
        if (x >= 27 && x <= 29 && z >= -15 && z <= -13 && y == 0) return Blocks.f_49990_.m_49966_();
        // Carved air means strictly above the floor, strictly below the roof, inside the wavy wall
        // and outside all pillars. Anything else within bounds becomes solid.
        if (y > 0 && !(r >= wallLimit) && y < roof && !pillar(x, y, z)) {
            // Low, ragged screens partly close off each wing.
            boolean nestA = x >= -27 && x <= -25 && z >= 5 && z <= 11;
            boolean nestB = x >= 24 && x <= 26 && z >= -13 && z <= -8;
            boolean nestC = z >= 23 && z <= 25 && x >= 6 && x <= 12;
            // noise × 3 truncates to 0, 1 or 2, so a screen tops out at y = 3, 4 or 5.
            if ((nestA || nestB || nestC) && y >= 1 && y <= 3 + (int) (noise(x, 41, z) * 3)) {
                return (stratum < 0.35 ? Blocks.f_152496_ : Blocks.f_152550_).m_49966_();
            }
            // Slab ledges along the walls and dripstone hanging from the roof.
            if (r > 0.85 && noise(Math.floorDiv(x, 3), 17, Math.floorDiv(z, 3)) > 0.55 && y == 1) {
                return Blocks.f_152553_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            }
            // Only the top three open layers qualify. The lowest of them, roof - 3, gets the tip.
            if (r > 0.72 && noise(x, 99, z) > 0.91 && y >= roof - 3) {
                return Blocks.f_152588_.m_49966_()
                        .m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN)
                        .m_61124_(PointedDripstoneBlock.f_154010_, y == roof - 3 ? DripstoneThickness.TIP : DripstoneThickness.FRUSTUM);
            }
            return Blocks.f_50627_.m_49966_();
        }
        // The floor is y = 0 inside r < 0.93. Outside that it falls through to the shell blocks.
        if (y == 0 && r < 0.93) {
            return (stratum < 0.22 ? Blocks.f_152496_ : stratum < 0.36 ? Blocks.f_50334_ : Blocks.f_152550_).m_49966_();
        }
        if (y >= roof - 1 && stratum > 0.82) return Blocks.f_152497_.m_49966_();
        return (stratum < 0.15 ? Blocks.f_152537_ : stratum < 0.31 ? Blocks.f_152496_
                : stratum < 0.44 ? Blocks.f_50334_ : Blocks.f_152550_).m_49966_();
    }
}
