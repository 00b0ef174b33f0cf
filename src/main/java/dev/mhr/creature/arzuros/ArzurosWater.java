/*
 * Steers an ArzurosEntity through water towards dry land: tick rescans for a landing spot at
 * intervals, turns and moves the entity towards it while keeping it near the fluid surface or
 * climbing obstacles, and swimStep moves by a given step under similar height rules. State shared
 * between calls is the shore target, the next scan time, a stuck counter and the last position.
 * All of it resets when shallowWaterSteps reports true or when the entity stands on ground close
 * to the target.
 */
package dev.mhr.creature.arzuros;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ArzurosWater {
    private final ArzurosEntity entity;
    /**
     * A null shore means no landing target; active reports whether one is set.
     */
    private Vec3 shore;
    /**
     * Compared with f_19797_; setting it to 0 forces a scan on the next tick.
     */
    private int scanAt;
    /**
     * Counts consecutive ticks in which the entity moved less than 0.001 in squared distance.
     */
    private int stuck;
    private Vec3 previous;

    ArzurosWater(ArzurosEntity entity) {
        this.entity = entity;
    }

    boolean active() {
        return shore != null;
    }

    void swimStep(Vec3 step) {
        // Holds 0.25 below the surface unless an obstacle in the stepped, slightly lowered box is
        // higher; tops more than 3.05 above the entity are ignored and others lift the target 0.02
        // above them.
        double targetHeight = surface() - 0.25;
        for (VoxelShape obstacle : entity.m_9236_().m_186434_(
                entity,
                entity.m_20191_().m_82383_(step.m_82520_(0.0, -0.05, 0.0)).m_82406_(0.02))) {
            double top = obstacle.m_83297_(Direction.Axis.Y);
            if (top > entity.m_20186_() + 3.05F) continue;
            targetHeight = Math.max(targetHeight, top + 0.02);
        }
        Vec3 movement = step.m_82520_(
                0.0,
                Mth.m_14008_(targetHeight - entity.m_20186_(), -0.06, 0.10),
                0.0);
        // If any rider's box, moved by the same amount, would meet a collision shape, the whole
        // move is cancelled.
        for (Entity rider : entity.m_20197_()) {
            if (!entity.m_9236_()
                    .m_186434_(
                            rider,
                            rider.m_20191_().m_82383_(movement).m_82406_(0.02))
                    .iterator()
                    .hasNext()) continue;
            entity.m_20256_(Vec3.f_82478_);
            return;
        }
        entity.m_6478_(MoverType.SELF, movement);
        entity.m_20256_(Vec3.f_82478_);
        if (entity.supportedGround() && !entity.m_20072_()) entity.m_6853_(true);
    }

    void tick() {
        if (entity.shallowWaterSteps()) {
            shore = null;
            previous = null;
            stuck = 0;
            scanAt = 0;
            return;
        }
        // Arrival needs ground support, m_20072_ false, height within 0.10 below the target, and
        // horizontal distance under 1.5.
        if (shore != null
                && entity.supportedGround()
                && !entity.m_20072_()
                && entity.m_20186_() >= shore.f_82480_ - 0.10
                && shore.m_82546_(entity.m_20182_()).m_165924_() < 1.5) {
            shore = null;
            previous = null;
            stuck = 0;
            entity.m_6853_(true);
            return;
        }
        // A rescan every 40 units of f_19797_ replaces any existing target, so the route may
        // change partway.
        if (entity.f_19797_ >= scanAt) {
            scanAt = entity.f_19797_ + 40;
            shore = find();
        }
        // With no target the entity only holds its height through a zero step.
        if (shore == null) {
            entity.m_21573_().m_26573_();
            swimStep(Vec3.f_82478_);
            if (!entity.action().equals("walk")) entity.startAction("walk");
            return;
        }
        entity.m_21573_().m_26573_();
        Vec3 desired = shore.m_82546_(entity.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Too close to steer towards, so the target is rescanned on the next tick.
        if (desired.m_82556_() < 0.1) {
            scanAt = 0;
            return;
        }
        // Heading towards the target by atan2(-dx, dz), approached through m_14148_ with a limit
        // of 6 degrees; the step is then 0.18 along the facing.
        float wanted = (float) Math.toDegrees(Math.atan2(-desired.f_82479_, desired.f_82481_));
        entity.face(Mth.m_14148_(entity.m_146908_(), wanted, 6.0F));
        Vec3 step = Vec3.m_82498_(0.0F, entity.m_146908_()).m_82490_(0.18);
        if (previous != null && previous.m_82557_(entity.m_20182_()) < 0.001) stuck++;
        else stuck = 0;
        previous = entity.m_20182_();
        // From the 11th stuck tick the entity turns a further 35 degrees each tick; after 30 the
        // counter resets and a rescan is forced.
        if (stuck > 10) {
            entity.face(entity.m_146908_() + 35.0F);
            step = Vec3.m_82498_(0.0F, entity.m_146908_()).m_82490_(0.18);
            if (stuck > 30) {
                scanAt = 0;
                stuck = 0;
            }
        }
        // Within half the width plus 2.5 of the target, it aims 0.02 above the target height and
        // may rise 0.10 per tick; otherwise it holds 0.25 below the surface rising at most 0.04.
        // Only obstacles above the current height count here.
        boolean nearShore = desired.m_165924_() < entity.m_20205_() / 2.0F + 2.50;
        double targetHeight = nearShore ? shore.f_82480_ + 0.02 : surface() - 0.25;
        for (VoxelShape obstacle : entity.m_9236_().m_186434_(
                entity,
                entity.m_20191_().m_82383_(step.m_82520_(0.0, -0.05, 0.0)).m_82406_(0.02))) {
            double top = obstacle.m_83297_(Direction.Axis.Y);
            if (top <= entity.m_20186_() || top > entity.m_20186_() + 3.05F) continue;
            targetHeight = Math.max(targetHeight, top + 0.02);
        }
        double rise = Mth.m_14008_(
                targetHeight - entity.m_20186_(),
                -0.06,
                nearShore ? 0.10 : 0.04);
        // The step height is raised to 3.05 just for this move and restored in finally, even if
        // the move throws.
        float old = entity.m_274421_();
        entity.m_274367_(3.05F);
        try {
            entity.m_6478_(MoverType.SELF, step.m_82520_(0.0, rise, 0.0));
        } finally {
            entity.m_274367_(old);
        }
        entity.m_20256_(Vec3.f_82478_);
        if (!entity.action().equals("walk")) entity.startAction("walk");
    }

    /**
     * Starts one block lower when the entity's block lacks fluid tag f_13131_, then climbs up to 8
     * blocks while the tag holds, keeping block height plus m_76155_; with no such fluid it
     * returns the entity's own height.
     */
    private double surface() {
        BlockPos position = entity.m_20183_();
        Level level = entity.m_9236_();
        if (!level.m_6425_(position).m_205070_(FluidTags.f_13131_))
            position = position.m_7495_();
        double surface = entity.m_20186_();
        for (int height = 0; height < 8; height++) {
            FluidState fluid = level.m_6425_(position);
            if (!fluid.m_205070_(FluidTags.f_13131_)) break;
            surface = position.m_123342_() + fluid.m_76155_(level, position);
            position = position.m_7494_();
        }
        return surface;
    }

    /**
     * Tests 11 radii from 3 to 23, 16 directions 22.5 degrees apart and 5 height offsets, 880
     * candidates. A candidate needs an m_76178_ fluid state, a non-m_83281_ shape below, a
     * fluid-free layer under the moved box and no collisions. The score is distance to the entity
     * plus distance to a valid attack target; strict comparison keeps the first of equal scores,
     * and null means nothing qualified.
     */
    private Vec3 find() {
        Vec3 best = null;
        double score = Double.MAX_VALUE;
        Level level = entity.m_9236_();
        for (int radius = 3; radius <= 23; radius += 2)
            for (int direction = 0; direction < 16; direction++)
                for (int y = -1; y <= 3; y++) {
                    double angle = direction * Math.PI / 8.0;
                    BlockPos pos = BlockPos.m_274561_(
                            entity.m_20185_() + Math.cos(angle) * radius,
                            entity.m_20186_() + y,
                            entity.m_20189_() + Math.sin(angle) * radius);
                    if (!level.m_46805_(pos) || !level.m_6425_(pos).m_76178_()) continue;
                    if (level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_())
                        continue;
                    Vec3 at = Vec3.m_82539_(pos);
                    AABB bounds = entity.m_20191_()
                            .m_82383_(at.m_82546_(entity.m_20182_()))
                            .m_82406_(0.03);
                    boolean dry = true;
                    for (BlockPos cell : BlockPos.m_121940_(
                            BlockPos.m_274561_(bounds.f_82288_, at.f_82480_ + 0.02, bounds.f_82290_),
                            BlockPos.m_274561_(
                                    bounds.f_82291_,
                                    at.f_82480_ + 0.02,
                                    bounds.f_82293_)))
                        if (!level.m_6425_(cell).m_76178_()) {
                            dry = false;
                            break;
                        }
                    if (!dry
                            || level.m_186434_(entity, bounds).iterator().hasNext())
                        continue;
                    double value = at.m_82554_(entity.m_20182_());
                    LivingEntity target = entity.m_5448_();
                    if (entity.validAttackTarget(target))
                        value += at.m_82554_(target.m_20182_());
                    if (value < score) {
                        best = at;
                        score = value;
                    }
                }
        return best;
    }
}
