/*
 * Sweeps a sphere along a segment through the level's block collision shapes and reports the
 * nearest contact as a Wall. The segment is cut into block-sized steps, and each step's inflated
 * bounds pick the blocks to test. Every collision box is swept with the full start-to-end sphere,
 * so fractions stay comparable across steps. visible reuses the sweep with a zero radius as a
 * line-of-sight test.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.SphereSweep;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class ValstraxEnergyCollision {
    /**
     * fraction is measured along start to end, and center and point are copied from the sweep hit.
     * loaded is false for unloaded blocks treated as full cubes and for the synthetic wall at the
     * distance cap.
     */
    public record Wall(double fraction, Vec3 center, Vec3 point, boolean loaded) {}

    public static Wall wall(
            Level level, Entity context, Vec3 start, Vec3 end, double radius) {
        Vec3 movement = end.m_82546_(start);
        // length is the largest per-axis movement, so each step advances at most one block along
        // any axis.
        double length = Math.max(Math.abs(movement.f_82479_), Math.max(Math.abs(movement.f_82480_),
                Math.abs(movement.f_82481_)));
        // Sweeps longer than 128 blocks on their longest axis only scan the first 128: a movement
        // of 256 along x gives physicalEnd 0.5 and 128 steps.
        double physicalEnd = length > 128.0 ? 128.0 / length : 1.0;
        int steps = Math.max(1, (int) Math.ceil(length * physicalEnd));
        Wall near = null;
        // A capped sweep starts with a synthetic unloaded wall at the cap, so without a closer hit
        // the caller gets a blocked, unloaded result there.
        if (physicalEnd < 1.0) {
            Vec3 center = start.m_165921_(end, physicalEnd);
            near = new Wall(physicalEnd, center, center, false);
        }
        // Neighbouring step boxes overlap, so visited records each block's packed position and
        // each block is tested only once.
        LongOpenHashSet visited = new LongOpenHashSet();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        CollisionContext collisionContext = CollisionContext.m_82750_(context);

        for (int step = 0; step < steps; step++) {
            double startFraction = physicalEnd * step / steps;
            double endFraction = physicalEnd * (step + 1) / steps;
            // Steps run in order of rising fraction, so once a step begins past the nearest hit,
            // the later steps are skipped.
            if (near != null && startFraction > near.fraction() + 1.0e-8) {
                break;
            }
            AABB stepBounds = new AABB(start.m_165921_(end, startFraction), start.m_165921_(end, endFraction))
                    .m_82400_(radius + 1.0e-7);
            for (int x = Mth.m_14107_(stepBounds.f_82288_) - 1; x <= Mth.m_14107_(stepBounds.f_82291_) + 1; x++) {
                for (int z = Mth.m_14107_(stepBounds.f_82290_) - 1; z <= Mth.m_14107_(stepBounds.f_82293_) + 1; z++) {
                    // y is clamped to the level's height range, so no block outside it is read.
                    for (int y = Math.max(level.m_141937_(), Mth.m_14107_(stepBounds.f_82289_) - 1);
                            y <= Math.min(level.m_151558_() - 1, Mth.m_14107_(stepBounds.f_82292_) + 1); y++) {
                        position.m_122178_(x, y, z);
                        if (!visited.add(position.m_121878_())) continue;
                        boolean loaded = level.m_46805_(position);
                        BlockState state = loaded ? level.m_8055_(position) : null;
                        // Loaded blocks whose state passes the m_60795_ test have nothing to
                        // collide with and are skipped.
                        if (loaded && state.m_60795_()) continue;
                        // Unloaded blocks count as full cubes
                        List<AABB> collisions = loaded
                                ? state.m_60742_(level, position, collisionContext).m_83299_()
                                : List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
                        for (AABB collision : collisions) {
                            AABB hitbox = collision.m_82386_(x, y, z);
                            // Boxes with zero or negative extent on any axis are skipped.
                            if (hitbox.m_82362_() <= 0.0 || hitbox.m_82376_() <= 0.0
                                    || hitbox.m_82385_() <= 0.0) continue;
                            Optional<SphereSweep.Hit> hit =
                                    CombatVolume.box(hitbox).sweepSphere(start, end, radius);
                            // Only a strictly smaller fraction replaces the current nearest wall,
                            // so on a tie the first box found is kept.
                            if (hit.isPresent() && (near == null || hit.get().fraction() < near.fraction())) {
                                SphereSweep.Hit value = hit.get();
                                near = new Wall(value.fraction(), value.center(), value.point(), loaded);
                            }
                        }
                    }
                }
            }
        }
        return near;
    }

    public static boolean visible(Level level, Entity context, Vec3 eye, Vec3 surface) {
        Wall wall = wall(level, context, eye, surface, 0.0);
        // Visible means nothing was hit, or the first hit is a loaded block reached at the very
        // end of the line, which is the surface itself. Any earlier hit, an unloaded block or the
        // distance cap blocks the view.
        return wall == null || wall.loaded() && wall.fraction() >= 1.0 - 1.0e-6;
    }

    private ValstraxEnergyCollision() {}
}
