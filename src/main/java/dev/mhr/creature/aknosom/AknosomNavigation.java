/*
 * Keeps the Aknosom's pathing moving. watch samples the position every 20 ticks and, after
 * repeated stalls, either picks a reachable detour block around the target or abandons pursuit.
 * escapeWater scans for a bank from deep water and drives velocity straight toward it. Through
 * boardingVelocity it lifts the body onto a ledge it has probed; with no bank chosen, it holds the
 * body at a bobbing depth below the surface. The stall fields persist across ticks until reset,
 * and the water fields persist until the ashore test passes.
 */
package dev.mhr.creature.aknosom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AknosomNavigation {
    private final AknosomEntity e;
    /**
     * Position at the previous 20-tick sample; null until the first sample and after reset.
     */
    private Vec3 last;
    /**
     * stagnant counts stalled ticks in steps of 20. detours counts stalls since the last sample
     * with movement. detourUntil is the tick count at which a detour stops being reported.
     */
    private int stagnant, detours, detourUntil;

    /**
     * shore is the chosen bank point or null, and shoreAt is the tick of the next rescan.
     * boardingY is the climb-out height, NaN while none is set.
     */
    private Vec3 shore;
    private int shoreAt;
    private boolean escaping; private double boardingY = Double.NaN;
    AknosomNavigation(AknosomEntity e) { this.e = e; }
    public void reset() { last = null; detourUntil = 0; detours = stagnant = 0; }
    /** True when the target is low enough and horizontally close to the head or the body centre. */
    public boolean underBody(LivingEntity target) {
        if (target == null || target.m_20186_() > e.m_20186_() + 3.5) return false;
        Vec3 head = e.bonePoint("Head_00", 0);
        return target.m_20182_().m_82546_(head).m_165924_() < 3.0
                || target.m_20182_().m_82546_(e.m_20182_()).m_165924_() < 4.5;
    }
    public boolean detouring() { return e.f_19797_ < detourUntil && !e.m_21573_().m_26571_(); }
    /** Checks every 20 ticks for stalled movement; tries a detour when stuck and gives up after four. */
    public boolean watch(LivingEntity target) {
        if (e.f_19797_ % 20 != 0) return false;
        // A sample counts as stalled only while locomotion is allowed and m_82557_ from the last
        // sample is below 0.35; any other sample clears both counters.
        if (last != null && e.m_20182_().m_82557_(last) < 0.35 && e.locomotion())
            stagnant += 20;
        else { stagnant = 0; detours = 0; }
        last = e.m_20182_();
        // Two stalled samples in a row (40 ticks) trigger handling, and the fifth such stall since
        // the last real movement abandons pursuit.
        if (stagnant < 40) return false;
        stagnant = 0;
        if (++detours > 4) { e.abandonPursuit(); return true; }
        return detour(target);
    }
    public boolean detour(LivingEntity target) {
        // Yaw from the entity toward the target, in the same atan2(-dx, dz) form the move control
        // uses.
        float direct = (float) Math.toDegrees(Math.atan2(e.m_20185_() - target.m_20185_(),
                target.m_20189_() - e.m_20189_()));
        // Fifty candidates are tried in a fixed order: side offsets 65, -65, 110, -110 and 180
        // degrees, at 7 then 11 blocks, each at heights 0, +1, +2, -1, -2. The first one that
        // passes is used.
        for (int side : new int[]{65, -65, 110, -110, 180})
            for (int distance : new int[]{7, 11}) {
                Vec3 p = e.m_20182_().m_82549_(
                        Vec3.m_82498_(0, direct + side)
                                .m_82490_(distance));
                for (int dy : new int[]{0, 1, 2, -1, -2}) {
                    BlockPos block = BlockPos.m_274446_(p.m_82520_(0,dy,0));
                    // A candidate needs an m_46805_ position and a non-empty collision shape
                    // beneath it. The entity's box, shifted onto the block, must also fit.
                    if (e.m_9236_().m_46805_(block)
                            && !e.m_9236_().m_8055_(block.m_7495_()).m_60812_(
                            e.m_9236_(), block.m_7495_()).m_83281_()
                            && e.m_9236_().m_45756_(e, e.m_20191_().m_82383_(
                            Vec3.m_82539_(block)
                            .m_82546_(e.m_20182_())))) {
                        Path path = e.m_21573_().m_7864_(block, 0);
                        // Only a path marked m_77403_ is followed, at the tuned pursuit speed.
                        // detouring() then reports true for 45 ticks unless navigation finishes
                        // first.
                        if (path != null && path.m_77403_()) {
                            e.m_21573_().m_26536_(path, AknosomAssets.tuning("pursuit_speed"));
                            detourUntil = e.f_19797_ + 45;
                            return true;
                        }
                    }
                }
            }
        return false;
    }
    public boolean escapingWater() { return escaping; }
    /** In deep water, steers toward the nearest reachable bank; returns false once ashore. */
    public boolean escapeWater() {
        BlockPos feet = e.m_20183_(), support = feet.m_7495_();
        // Operator precedence makes shallowWaterSteps enough on its own. Otherwise the entity must
        // be on ground with no fluid at its feet or below, and the block below must have a
        // collision shape.
        boolean ashore = e.shallowWaterSteps() || e.m_20096_()
                && e.m_9236_().m_6425_(feet).m_76178_()
                && e.m_9236_().m_6425_(support).m_76178_()
                && !e.m_9236_().m_8055_(support).m_60812_(e.m_9236_(), support)
                        .m_83281_();
        if (ashore) {
            shore = null;
            escaping = false; boardingY = Double.NaN;
            return false;
        }
        // Escape starts only in deep water, but once started it continues until the ashore test
        // passes.
        if (!escaping && !e.deepWater()) return false;
        if (!escaping) { escaping = true; shoreAt = 0; boardingY = Double.NaN; }
        // The bank is rescanned every 40 ticks; between scans the last choice, possibly null, is
        // kept.
        if (e.f_19797_ >= shoreAt) {
            shoreAt = e.f_19797_ + 40;
            shore = null;
            double best = Double.MAX_VALUE, surface = waterSurface(e);
            // The scan covers 8 rings from 4 to 32 blocks in 16 directions 22.5 degrees apart.
            // Each loaded column is checked at six heights, from three below to two above the
            // surface block; a surface at 62.9 gives y 59 to 64.
            for (int radius = 4; radius <= 32; radius += 4)
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8;
                    BlockPos base = BlockPos.m_274561_(e.m_20185_() + Math.sin(a) * radius,
                            e.m_20186_(), e.m_20189_() + Math.cos(a) * radius);
                    if (e.m_9236_().m_46805_(base))
                        for (int y = Mth.m_14107_(surface) - 3; y <= Mth.m_14107_(surface) + 2; y++) {
                            BlockPos bankSupport = new BlockPos(base.m_123341_(), y, base.m_123343_());
                            VoxelShape shape = e.m_9236_().m_8055_(bankSupport)
                                    .m_60812_(e.m_9236_(), bankSupport);
                            if (shape.m_83281_() || !e.m_9236_().m_6425_(bankSupport).m_76178_())
                                continue;
                            // The stand height is the top of the block's shape and must lie within
                            // 3.05 of the surface; in the example above, floors from 59.85 to
                            // 65.95 pass.
                            double floor = y + shape.m_83297_(Direction.Axis.Y);
                            if (floor > surface + 3.05 || floor < surface - 3.05) continue;
                            Vec3 at =
                                    new Vec3(base.m_123341_() + .5,
                                    floor, base.m_123343_() + .5);
                            if (!e.m_9236_().m_6425_(BlockPos.m_274446_(at)).m_76178_())
                                continue;
                            // The nearest candidate by m_82557_ wins, provided the entity's box
                            // moved there collides with nothing.
                            double cost = e.m_20182_().m_82557_(at);
                            if (cost < best && e.m_9236_().m_45756_(e,
                                    e.m_20191_().m_82383_(at.m_82546_(e.m_20182_())))) {
                                best = cost; shore = at;
                            }
                        }
                }
        }
        e.m_21573_().m_26573_();
        e.m_7910_(0); e.m_21564_(0); e.m_21570_(0);
        // Horizontal speed is a flat 0.14 toward the bank, with y removed before normalising; with
        // no bank it is zero.
        Vec3 horizontal = shore == null
                ? Vec3.f_82478_
                : shore.m_82546_(e.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(.14);
        double vertical = boardingVelocity(horizontal);
        e.m_20334_(horizontal.f_82479_, vertical, horizontal.f_82481_);
        e.waterGait();
        if (shore != null) {
            // Body yaw turns at most 5 degrees per tick toward the direction of travel, and the
            // other yaws copy it.
            float yaw = (float) Math.toDegrees(Math.atan2(-horizontal.f_82479_, horizontal.f_82481_));
            e.f_20883_ = Mth.m_14148_(e.f_20883_, yaw, 5.0F);
            e.m_146922_(e.f_20883_); e.m_5616_(e.f_20883_);
        }
        return true;
    }
    private double boardingVelocity(Vec3 horizontal) {
        if (shore == null || horizontal.m_165925_() < 1.0e-4) {
            boardingY = Double.NaN; return surfaceVelocity(e);
        }
        if (Double.isNaN(boardingY)) {
            // The box is probed 0.8 blocks ahead, and a climb height is searched for only if the
            // box collides there.
            Vec3 ahead = horizontal.m_82541_().m_82490_(.8);
            AABB box = e.m_20191_();
            if (e.m_9236_().m_186434_(e, box.m_82383_(ahead)).iterator().hasNext()) {
                double maxRise = Math.min(3.5, waterSurface(e) + 3.05 - e.m_20186_());
                // Rises are tried in 0.25 steps, up to 3.5 and no higher than 3.05 above the
                // surface. The first one wins where the raised box is free, something lies within
                // 0.26 below it, the box stretched upward is free and the head is not blocked.
                for (double rise = 0.25; rise <= maxRise; rise += 0.25) {
                    AABB raised = box
                            .m_82383_(ahead.m_82520_(0, rise, 0));
                    if (e.m_9236_().m_45756_(e, raised)
                            && e.m_9236_().m_186434_(e,
                            raised.m_82386_(0, -0.26, 0)).iterator().hasNext()
                            && e.m_9236_().m_45756_(e, box.m_82363_(0, rise, 0))
                            && !e.headBlockedAt(e.m_20182_().m_82549_(ahead).m_82520_(0, rise, 0),
                            e.actionAge(0))) { boardingY = e.m_20186_() + rise; break; }
                }
            }
        }
        if (Double.isNaN(boardingY)) return surfaceVelocity(e);
        BlockPos support = e.m_20183_().m_7495_();
        VoxelShape shape = e.m_9236_().m_8055_(support).m_60812_(e.m_9236_(), support);
        // Until the entity rests on a dry, solid support, at most 0.4 above its top, it climbs
        // toward boardingY. Once it does, the climb ends and a small downward speed settles it.
        if (!e.m_9236_().m_6425_(support).m_76178_() || shape.m_83281_()
                || e.m_20186_() < support.m_123342_() + shape.m_83297_(Direction.Axis.Y) - 0.01
                || e.m_20186_() - (support.m_123342_() + shape.m_83297_(Direction.Axis.Y)) >= 0.4) {
            // Overshooting boardingY by 0.35, or a bank more than 0.5 above it, drops the climb.
            if (e.m_20186_() > boardingY + .35 || shore.f_82480_ > boardingY + .5) {
                boardingY = Double.NaN; return surfaceVelocity(e);
            }
            // Vertical speed is 0.3 of the remaining gap, clamped: 1.0 below gives 0.18 and 0.1
            // below gives 0.03. Above the target it sinks at no more than 0.06.
            return Mth.m_14008_((boardingY - e.m_20186_()) * 0.3, -0.06, 0.18);
        }
        boardingY = Double.NaN;
        return -0.08;
    }
    /**
     * Looks for the f_13131_ fluid at the feet or one block lower, then climbs up to 16 more
     * blocks of it. It returns the top block's y plus its m_76155_ height, or the entity's own y
     * if none is found.
     */
    private static double waterSurface(AknosomEntity e) {
        BlockPos wet = e.m_20183_();
        if (!e.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) wet = wet.m_7495_();
        if (!e.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) return e.m_20186_();
        BlockPos top = wet;
        for (int i = 0; i < 16 && e.m_9236_().m_6425_(top.m_7494_())
                .m_205070_(FluidTags.f_13131_); i++) top = top.m_7494_();
        return top.m_123342_() + e.m_9236_().m_6425_(top)
                .m_76155_(e.m_9236_(), top);
    }
    public static double surfaceVelocity(AknosomEntity e) {
        BlockPos wet = e.m_20183_();
        if (!e.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) wet = wet.m_7495_();
        if (!e.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_))
            return Math.min(-0.04, e.m_20184_().f_82480_);
        BlockPos top = wet;
        for (int i = 0; i < 16 && e.m_9236_().m_6425_(top.m_7494_())
                .m_205070_(FluidTags.f_13131_); i++) top = top.m_7494_();
        double surface = top.m_123342_() + e.m_9236_().m_6425_(top)
                .m_76155_(e.m_9236_(), top);
        // The hold depth is 1.25 below the surface, bobbing by 0.12 with a period of about 48
        // ticks. Speed is 0.18 of the gap, clamped, so 1.0 below gives 0.14 upward.
        double target = surface - 1.25 + Math.sin(e.f_19797_ * 0.13) * 0.12;
        return Mth.m_14008_((target - e.m_20186_()) * 0.18, -0.10, 0.14);
    }
}
