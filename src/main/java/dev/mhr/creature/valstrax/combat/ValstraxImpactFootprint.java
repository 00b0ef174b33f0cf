/*
 * Finds the ground patch under a set of combat volumes. contact casts short vertical rays at five
 * points of each volume's bounds. Wherever a ray lands on an upward-facing block face, it slices
 * that volume with the horizontal plane at the hit height, and the slices are merged into one flat
 * box. The result is null when no sample hits ground or no slice is produced.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.CombatVolume;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxImpactFootprint {
    public static AABB contact(Entity owner, List<CombatVolume> cubes) {
        AABB footprint = null;
        for (CombatVolume cube : cubes) {
            AABB bounds = cube.bounds();
            // Sample the center and the four corners of each cube's bounds
            for (int sample = 0; sample < 5; sample++) {
                // Sample 0 uses the middle; samples 1 to 4 use bit 0 to choose the x bound and bit
                // 1 to choose the z bound, so together they cover all four corner combinations.
                double x = sample == 0 ? (bounds.f_82288_ + bounds.f_82291_) / 2.0
                        : (sample & 1) == 0 ? bounds.f_82288_ : bounds.f_82291_;
                double z = sample == 0 ? (bounds.f_82290_ + bounds.f_82293_) / 2.0
                        : (sample & 2) == 0 ? bounds.f_82290_ : bounds.f_82293_;
                // The ray spans the bounds' vertical extent padded by 0.12 at both ends, so ground
                // just outside the volume still counts.
                Vec3 from = new Vec3(x, bounds.f_82292_ + 0.12, z);
                Vec3 to = new Vec3(x, bounds.f_82289_ - 0.12, z);
                // Samples whose starting block position fails the level's m_46805_ check are
                // skipped before any ray is cast.
                if (!owner.m_9236_().m_46805_(BlockPos.m_274446_(from))) continue;
                BlockHitResult hit = owner.m_9236_().m_45547_(new ClipContext(
                        from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                // Only hits on an upward face count, so walls and ceilings struck by the ray add
                // nothing to the footprint.
                if (hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP) {
                    double y = hit.m_82450_().f_82480_;
                    AABB patch = slice(cube, y);
                    if (patch != null) footprint = footprint == null ? patch : footprint.m_82367_(patch);
                }
            }
        }
        return footprint;
    }

    /**
     * Returns a flat box at height y that bounds where the volume's transformed unit cube meets
     * that plane, or null when the cube misses the plane by more than 0.12. Corners come from the
     * unit-to-relative matrix plus the world origin, with index bits 2, 1 and 0 choosing x, y and
     * z.
     */
    public static AABB slice(CombatVolume cube, double y) {
        Matrix4f matrix = cube.unitCubeToRelative();
        Vec3 origin = cube.worldOrigin();
        Vec3[] corners = new Vec3[8];
        AABB result = null;
        for (int i = 0; i < 8; i++) {
            Vector3f p = matrix.transformPosition(new Vector3f(
                    (i >> 2) & 1, (i >> 1) & 1, i & 1));
            corners[i] = origin.m_82520_(p.x, p.y, p.z);
        }
        for (int i = 0; i < 8; i++) {
            Vec3 corner = corners[i];
            // Corners within 0.12 of the plane are projected onto it, so a face lying on the
            // ground is not lost to rounding.
            if (Math.abs(corner.f_82480_ - y) <= 0.12) {
                result = include(result, new Vec3(corner.f_82479_, y, corner.f_82481_));
            }
            // Intersect each cube edge with the horizontal plane at y
            for (int bit : new int[]{1, 2, 4}) {
                // Each corner pairs only with the corner that has one more bit set, so each of the
                // twelve edges is tested once.
                if ((i & bit) != 0) continue;
                Vec3 other = corners[i | bit];
                // Edges with both ends on one side of the plane, or flat edges, are skipped. With
                // a corner at 0, the other end at 2 and the plane at 0.5, the fraction is 0.25.
                if ((corner.f_82480_ - y) * (other.f_82480_ - y) > 0
                        || Math.abs(other.f_82480_ - corner.f_82480_) <= 1.0e-8) continue;
                result = include(result, corner.m_165921_(other,
                        (y - corner.f_82480_) / (other.f_82480_ - corner.f_82480_)));
            }
        }
        return result;
    }

    private static AABB include(AABB box, Vec3 p) {
        AABB point = new AABB(p, p);
        return box == null ? point : box.m_82367_(point);
    }

    private ValstraxImpactFootprint() {}
}
