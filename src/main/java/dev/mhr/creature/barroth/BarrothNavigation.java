/*
 * Steers a BarrothEntity when its pursuit stalls or it ends up in water. watch runs only on every
 * 20th value of f_19797_ and adds stalled time when the position barely changes; at 40 it calls
 * detour, which probes points at fixed side angles and starts a path there, and after more than
 * four detours in a row it abandons pursuit. escapeWater keeps state between calls in escaping,
 * shore, shoreAt and boardingY: it rescans for a bank every 40 counts, sets velocity straight
 * toward it, and takes its vertical speed from boardingVelocity or surfaceVelocity.
 */
package dev.mhr.creature.barroth;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BarrothNavigation {
    private final BarrothEntity entity;
    /**
     * last is the position seen at the previous watch check; shore is the chosen landing point and
     * stays null when no bank qualifies.
     */
    private Vec3 last, shore;
    /**
     * stagnant grows in steps of 20, detours counts consecutive detours, and detourUntil and
     * shoreAt are f_19797_ values that end the detour window and trigger the next shore scan.
     */
    private int stagnant, detours, detourUntil, shoreAt;
    private boolean escaping;
    /**
     * NaN means no climb height is latched; boardingVelocity sets it once per climb and clears it
     * on landing, overshoot or loss of the shore.
     */
    private double boardingY = Double.NaN;

    BarrothNavigation(BarrothEntity entity) {
        this.entity = entity;
    }

    /**
     * Clears only the stall tracking; the escaping, shore and boardingY water state is kept.
     */
    public void reset() {
        last = null;
        detourUntil = detours = stagnant = 0;
    }

    /**
     * A null target, or one more than 3.5 above the entity, never counts; otherwise either
     * distance test is enough: under 3 from the head_root bone point or under 4.5 from the
     * entity's own position.
     */
    public boolean underBody(LivingEntity target) {
        if (target == null || target.m_20186_() > entity.m_20186_() + 3.5) {
            return false;
        }
        var head = entity.bonePoint("head_root", 0.0F);
        return target.m_20182_().m_82546_(head).m_165924_() < 3.0
                || target.m_20182_().m_82546_(entity.m_20182_()).m_165924_() < 4.5;
    }

    public boolean detouring() {
        // Both conditions must hold, so this turns false once 45 counts have passed or the
        // navigation reports m_26571_, whichever comes first.
        return entity.f_19797_ < detourUntil && !entity.m_21573_().m_26571_();
    }

    public boolean watch(LivingEntity target) {
        // Because this gate passes once per 20 counts, each stalled check adds 20, so two stalled
        // checks in a row reach the threshold of 40.
        if (entity.f_19797_ % 20 != 0) {
            return false;
        }
        // Any check that is not stalled clears detours as well, so the limit below counts only
        // detours without movement between them.
        if (last != null && entity.m_20182_().m_82557_(last) < .35 && entity.locomotion()) {
            stagnant += 20;
        } else {
            stagnant = detours = 0;
        }
        last = entity.m_20182_();
        if (stagnant < 40) {
            return false;
        }
        // Zeroing stagnant means a failed or finished detour needs two more stalled checks before
        // the next attempt.
        stagnant = 0;
        // The fifth consecutive detour request gives up on the target instead and still returns
        // true.
        if (++detours > 4) {
            entity.abandonPursuit();
            return true;
        }
        return detour(target);
    }

    public boolean detour(LivingEntity target) {
        // direct is an atan2 angle in degrees and serves as the base that each side offset is
        // added to.
        var direct = (float) Math.toDegrees(Math.atan2(entity.m_20185_() - target.m_20185_(),
                target.m_20189_() - entity.m_20189_()));
        // Candidates are tried in preference order: 65 and 110 degrees to either side, then
        // straight back at 180, each at 7 and then 11 blocks; the first one that yields a usable
        // path wins.
        for (int side : new int[]{65, -65, 110, -110, 180}) {
            for (int distance : new int[]{7, 11}) {
                var point = entity.m_20182_().m_82549_(Vec3.m_82498_(0, direct + side)
                        .m_82490_(distance));
                // Heights are tried at the same level first, then up to two above, then up to two
                // below.
                for (int dy : new int[]{0, 1, 2, -1, -2}) {
                    var block = BlockPos.m_274446_(point.m_82520_(0, dy, 0));
                    // A candidate needs m_46805_ at the block, a non-empty shape below it, and an
                    // m_45756_ result of true for the bounding box moved onto the block's centre.
                    if (entity.m_9236_().m_46805_(block)
                            && !entity.m_9236_().m_8055_(block.m_7495_())
                                    .m_60812_(entity.m_9236_(), block.m_7495_())
                                    .m_83281_()
                            && entity.m_9236_()
                                    .m_45756_(entity,
                                            entity.m_20191_()
                                                    .m_82383_(Vec3.m_82539_(block)
                                                            .m_82546_(entity.m_20182_())))) {
                        var path = entity.m_21573_().m_7864_(block, 0);
                        if (path != null && path.m_77403_()) {
                            entity.m_21573_().m_26536_(path, BarrothAssets.BEHAVIOR
                                    .get("pursuit_speed").getAsDouble());
                            // The 45-count window keeps detouring() true while the new path runs.
                            detourUntil = entity.f_19797_ + 45;
                            return true;
                        }
                    }
                }
            }
        }
        // All 5×2×5 = 50 candidates failed, so watch will retry after another 40 stalled counts.
        return false;
    }

    public boolean escapingWater() {
        return escaping;
    }

    public boolean escapeWater() {
        var feet = entity.m_20183_();
        var support = feet.m_7495_();
        // Being ashore, through shallowWaterSteps or by standing with no fluid at the feet or in
        // the support block and a solid support shape, ends any escape and clears all water state.
        boolean ashore = entity.shallowWaterSteps()
                || entity.m_20096_() && entity.m_9236_().m_6425_(feet).m_76178_()
                        && entity.m_9236_().m_6425_(support).m_76178_() && !entity.m_9236_()
                                .m_8055_(support).m_60812_(entity.m_9236_(), support)
                                .m_83281_();
        if (ashore) {
            shore = null;
            escaping = false;
            boardingY = Double.NaN;
            return false;
        }
        // Escape starts only in deep water, but once started it goes on until ashore, even if
        // deepWater() turns false.
        if (!escaping && !entity.deepWater()) {
            return false;
        }
        if (!escaping) {
            escaping = true;
            shoreAt = 0;
            boardingY = Double.NaN;
        }
        // shoreAt is set to 0 on entry, so the first call scans at once; after that the scan
        // repeats every 40 counts.
        if (entity.f_19797_ >= shoreAt) {
            shoreAt = entity.f_19797_ + 40;
            shore = null;
            double best = Double.MAX_VALUE, surface = waterSurface(entity);
            // The scan covers 8 rings from 4 to 32 blocks, each with 16 directions 22.5 degrees
            // apart, and 6 levels from floor(surface)-3 to floor(surface)+2.
            for (int radius = 4; radius <= 32; radius += 4) {
                for (int i = 0; i < 16; i++) {
                    double angle = i * Math.PI / 8;
                    var base = BlockPos.m_274561_(entity.m_20185_() + Math.sin(angle) * radius,
                            entity.m_20186_(), entity.m_20189_() + Math.cos(angle) * radius);
                    if (!entity.m_9236_().m_46805_(base)) {
                        continue;
                    }
                    for (int y = Mth.m_14107_(surface) - 3; y <= Mth.m_14107_(surface)
                            + 2; y++) {
                        var bankSupport = new BlockPos(base.m_123341_(), y,
                                base.m_123343_());
                        var shape = entity.m_9236_().m_8055_(bankSupport)
                                .m_60812_(entity.m_9236_(), bankSupport);
                        if (shape.m_83281_()
                                || !entity.m_9236_().m_6425_(bankSupport)
                                        .m_76178_()) {
                            continue;
                        }
                        // Example: with the surface at 62.9, a full block at y=64 gives floor 65,
                        // which lies inside the ±3.05 band of 59.85 to 65.95.
                        double floor = y + shape
                                .m_83297_(Direction.Axis.Y);
                        if (floor > surface + 3.049999952316284 || floor < surface - 3.049999952316284) {
                            continue;
                        }
                        var at = new Vec3(base.m_123341_() + .5, floor,
                                base.m_123343_() + .5);
                        if (!entity.m_9236_().m_6425_(BlockPos.m_274446_(at))
                                .m_76178_()) {
                            continue;
                        }
                        // The lowest m_82557_ value wins, but only if the box moved there passes
                        // m_45756_; shore stays null when nothing passes.
                        double cost = entity.m_20182_().m_82557_(at);
                        if (cost < best && entity.m_9236_().m_45756_(entity, entity.m_20191_()
                                .m_82383_(at.m_82546_(entity.m_20182_())))) {
                            best = cost;
                            shore = at;
                        }
                    }
                }
            }
        }
        // Navigation and movement inputs are zeroed so that nothing else overrides the velocity
        // set directly below.
        entity.m_21573_().m_26573_();
        entity.m_7910_(0);
        entity.m_21564_(0);
        entity.m_21570_(0);
        // The offset is flattened, normalised and scaled to a constant horizontal speed of .14;
        // with no shore the entity only holds its depth.
        var horizontal = shore == null ? Vec3.f_82478_
                : shore.m_82546_(entity.m_20182_()).m_82542_(1, 0, 1).m_82541_()
                        .m_82490_(.14);
        double vertical = boardingVelocity(horizontal);
        entity.m_20334_(horizontal.f_82479_, vertical, horizontal.f_82481_);
        entity.waterGait();
        if (shore != null) {
            // yaw comes from atan2(-x, z) of the move direction; f_20883_ goes through
            // Mth.m_14148_ with limit 5 and is then copied to m_146922_ and m_5616_.
            float yaw = (float) Math
                    .toDegrees(Math.atan2(-horizontal.f_82479_, horizontal.f_82481_));
            entity.f_20883_ = Mth.m_14148_(entity.f_20883_, yaw, 5);
            entity.m_146922_(entity.f_20883_);
            entity.m_5616_(entity.f_20883_);
        }
        return true;
    }

    private double boardingVelocity(Vec3 horizontal) {
        // With no shore or almost no horizontal motion there is nothing to climb, so the latch is
        // dropped.
        if (shore == null || horizontal.m_165925_() < 1.0E-4) {
            boardingY = Double.NaN;
            return surfaceVelocity(entity);
        }
        // A climb height is searched only when the box shifted .8 ahead collides; rises go in .25
        // steps up to min(3.5, surface+3.05-y), e.g. surface 62.9 and y 61.5 give a limit of 3.5
        // and 14 tries.
        if (Double.isNaN(boardingY)) {
            var ahead = horizontal.m_82541_().m_82490_(.8);
            var box = entity.m_20191_();
            if (entity.m_9236_().m_186434_(entity, box.m_82383_(ahead)).iterator()
                    .hasNext()) {
                double maxRise = Math.min(3.5,
                        waterSurface(entity) + 3.049999952316284 - entity.m_20186_());
                for (double rise = .25; rise <= maxRise; rise += .25) {
                    var raised = box.m_82383_(ahead.m_82520_(0, rise, 0));
                    // A rise is accepted when the raised box is free, something lies within .26
                    // beneath it, the straight lift from the current box is free, and
                    // headBlockedAt is false.
                    if (entity.m_9236_().m_45756_(entity, raised)
                            && entity.m_9236_()
                                    .m_186434_(entity, raised.m_82386_(0, -.26, 0))
                                    .iterator().hasNext()
                            && entity.m_9236_().m_45756_(entity,
                                    box.m_82363_(0, rise, 0))
                            && !entity.headBlockedAt(
                                    entity.m_20182_().m_82549_(ahead).m_82520_(0, rise, 0),
                                    entity.actionAge(0))) {
                        boardingY = entity.m_20186_() + rise;
                        break;
                    }
                }
            }
        }
        if (Double.isNaN(boardingY)) {
            return surfaceVelocity(entity);
        }
        var support = entity.m_20183_().m_7495_();
        var shape = entity.m_9236_().m_8055_(support)
                .m_60812_(entity.m_9236_(), support);
        // Standing within .4 above a solid, fluid-free floor counts as landed: the latch clears
        // and a small downward speed settles the entity.
        if (entity.m_9236_().m_6425_(support).m_76178_() && !shape.m_83281_()) {
            double floor = support.m_123342_()
                    + shape.m_83297_(Direction.Axis.Y);
            if (entity.m_20186_() >= floor - .01 && entity.m_20186_() - floor < .4) {
                boardingY = Double.NaN;
                return -.08;
            }
        }
        // Rising more than .35 past the latch, or a shore more than .5 above it, means the latched
        // climb no longer fits.
        if (entity.m_20186_() > boardingY + .35 || shore.f_82480_ > boardingY + .5) {
            boardingY = Double.NaN;
            return surfaceVelocity(entity);
        }
        // Proportional climb: a gap of 1.0 gives .3, which is clamped to .18.
        return Mth.m_14008_((boardingY - entity.m_20186_()) * .3, -.06, .18);
    }

    /**
     * Looks for FluidTags.f_13131_ at the feet and then one block lower; if neither has it, the
     * entity's own m_20186_ stands in, and otherwise it walks up at most 16 blocks and adds the
     * top block's fluid height.
     */
    private static double waterSurface(BarrothEntity actor) {
        var wet = actor.m_20183_();
        if (!actor.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) {
            wet = wet.m_7495_();
        }
        if (!actor.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) {
            return actor.m_20186_();
        }
        var top = wet;
        for (int i = 0; i < 16 && actor.m_9236_().m_6425_(top.m_7494_())
                .m_205070_(FluidTags.f_13131_); i++) {
            top = top.m_7494_();
        }
        return top.m_123342_()
                + actor.m_9236_().m_6425_(top).m_76155_(actor.m_9236_(), top);
    }

    /**
     * Holds the entity 1.25 below the surface with a sine bob of ±.12 that repeats about every 48
     * counts (2π/.13); out of that fluid it returns min(-.04, current vertical speed), so it never
     * pushes upward there.
     */
    public static double surfaceVelocity(BarrothEntity actor) {
        var wet = actor.m_20183_();
        if (!actor.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) {
            wet = wet.m_7495_();
        }
        if (!actor.m_9236_().m_6425_(wet).m_205070_(FluidTags.f_13131_)) {
            return Math.min(-.04, actor.m_20184_().f_82480_);
        }
        var top = wet;
        for (int i = 0; i < 16 && actor.m_9236_().m_6425_(top.m_7494_())
                .m_205070_(FluidTags.f_13131_); i++) {
            top = top.m_7494_();
        }
        double surface = top.m_123342_()
                + actor.m_9236_().m_6425_(top).m_76155_(actor.m_9236_(), top);
        double target = surface - 1.25 + Math.sin(actor.f_19797_ * .13) * .12;
        // Example: 2 below the target gives .36, clamped to .14.
        return Mth.m_14008_((target - actor.m_20186_()) * .18, -.1, .14);
    }

}
