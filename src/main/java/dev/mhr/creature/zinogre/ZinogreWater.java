/*
 * Keeps Zinogre near the water surface and moves it toward a dry landing spot. tick drives it: it
 * resets when the water is shallow, ends once the shore is reached, and rescans every 40 ticks
 * with find. It then turns toward shore, moves, and climbs out on a final leap. surface reads the
 * water height, and dryFootprint and find score and check landing spots. swimStep holds position
 * at the surface, and passenger collisions can cancel that move.
 */
package dev.mhr.creature.zinogre;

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

/**
 * Keeps Zinogre afloat in deep water and steers it toward the nearest dry
 * shore it can find.
 */
final class ZinogreWater {
    private final ZinogreEntity e;
    /**
     * Current landing target; null while none is known or after arrival.
     */
    private Vec3 shore;
    /**
     * Tick count at which find runs next; setting it to 0 forces a rescan on the next tick.
     */
    private int scanAt;
    private int stuck;
    private Vec3 previous;

    ZinogreWater(ZinogreEntity entity) { this.e = entity; }

    boolean active() { return shore != null; }

    void swimStep(Vec3 movement) {
        // Aims a quarter block below the water surface. A collision top up to 3.05 above the feet,
        // found in the box shifted by the move and slightly down, raises the target so the body
        // rests on it.
        double desiredY = surface() - 0.25D;
        for (VoxelShape shape : e.m_9236_().m_186434_(e, e.m_20191_()
                .m_82383_(movement.m_82520_(0.0D, -0.05D, 0.0D)).m_82406_(0.02D))) {
            double shapeY = shape.m_83297_(Direction.Axis.Y);
            if (shapeY <= e.m_20186_() + 3.05F) desiredY = Math.max(desiredY, shapeY + 0.02D);
        }
        Vec3 vertical = movement.m_82520_(
                0.0D, Mth.m_14008_(desiredY - e.m_20186_(), -0.06D, 0.1D), 0.0D);
        // If moving would push any passenger into a block, the whole step is skipped.
        for (Entity passenger : e.m_20197_()) {
            if (e.m_9236_().m_186434_(passenger, passenger.m_20191_()
                    .m_82383_(vertical).m_82406_(0.02D)).iterator().hasNext()) {
                e.m_20256_(Vec3.f_82478_);
                return;
            }
        }
        e.m_6478_(MoverType.SELF, vertical);
        e.m_20256_(Vec3.f_82478_);
    }

    void tick() {
        if (e.shallowWaterSteps()) { shore = null; previous = null; stuck = 0; scanAt = 0; return; }
        // Arrival means standing on ground, out of water, no more than 0.1 below the target and
        // within 1.5 blocks of it horizontally.
        if (shore != null && e.supportedGround() && !e.m_20072_()
                && e.m_20186_() >= shore.f_82480_ - 0.1D
                && shore.m_82546_(e.m_20182_()).m_165924_() < 1.5D) {
            shore = null; previous = null; stuck = 0; e.m_6853_(true); return;
        }
        if (e.f_19797_ >= scanAt) { scanAt = e.f_19797_ + 40; shore = find(); }
        if (shore == null) {
            swimStep(Vec3.f_82478_);
            if (!e.action().equals("walk")) e.startAction("walk");
            return;
        }
        e.m_21573_().m_26573_();
        Vec3 delta = shore.m_82546_(e.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // A target this close horizontally gives no usable heading, so a rescan is forced instead.
        if (delta.m_82556_() < 0.1D) { scanAt = 0; return; }
        // Yaw in degrees toward the shore, turned by at most 6 degrees per tick.
        float wanted = (float)Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        e.face(Mth.m_14148_(e.m_146908_(), wanted, 6.0F));
        Vec3 step = Vec3.m_82498_(0.0F, e.m_146908_()).m_82490_(0.18D);
        // Moving less than about 0.03 blocks counts as a stuck tick. After 10 such ticks the
        // heading turns a further 35 degrees each tick, and after 30 a rescan is forced.
        if (previous != null && previous.m_82557_(e.m_20182_()) < 0.001D) stuck++;
        else stuck = 0;
        previous = e.m_20182_();
        if (stuck > 10) {
            e.face(e.m_146908_() + 35.0F);
            step = Vec3.m_82498_(0.0F, e.m_146908_()).m_82490_(0.18D);
            if (stuck > 30) { scanAt = 0; stuck = 0; }
        }
        // Within 2.5 blocks, the target height switches from the water surface to the shore top,
        // and the allowed rise grows from 0.04 to 0.1.
        boolean finalLeap = delta.m_165924_() < 2.5D;
        double desiredY = finalLeap ? shore.f_82480_ + 0.02D : surface() - 0.25D;
        double vertical = Mth.m_14008_(desiredY - e.m_20186_(), -0.06D, finalLeap ? 0.1D : 0.04D);
        float saved = e.m_274421_();
        // Step height is raised to 3.05 so the body can climb out. The finally block restores it
        // even if the move throws.
        e.m_274367_(3.05F);
        try {
            e.m_6478_(MoverType.SELF, step.m_82520_(0.0D, vertical, 0.0D));
        } finally {
            e.m_274367_(saved);
        }
        e.m_20256_(Vec3.f_82478_);
        if (!e.action().equals("walk")) e.startAction("walk");
    }

    private double surface() {
        BlockPos feet = e.m_20183_();
        Level world = e.m_9236_();
        // Starts one block lower if the feet are out of water. It then climbs up to 8 water blocks
        // and returns the last fluid top, or the entity's own y if there is no water.
        if (!world.m_6425_(feet).m_205070_(FluidTags.f_13131_)) feet = feet.m_7495_();
        double result = e.m_20186_();
        for (int i = 0; i < 8; i++) {
            FluidState fluid = world.m_6425_(feet);
            if (!fluid.m_205070_(FluidTags.f_13131_)) break;
            result = feet.m_123342_() + fluid.m_76155_(world, feet);
            feet = feet.m_7494_();
        }
        return result;
    }

    private boolean dryFootprint(Vec3 candidate) {
        // Checks one layer of blocks at the candidate's foot height, under a slightly enlarged
        // copy of the entity's box. Any fluid there rejects the spot.
        AABB feet = e.m_20191_().m_82383_(candidate.m_82546_(e.m_20182_())).m_82406_(0.03D);
        BlockPos low = BlockPos.m_274561_(feet.f_82288_, candidate.f_82480_ + 0.02D, feet.f_82290_);
        BlockPos high = BlockPos.m_274561_(feet.f_82291_, candidate.f_82480_ + 0.02D, feet.f_82293_);
        for (BlockPos support : BlockPos.m_121940_(low, high)) {
            if (!e.m_9236_().m_6425_(support).m_76178_()) return false;
        }
        return true;
    }

    private Vec3 find() {
        Vec3 best = null;
        double score = Double.MAX_VALUE;
        Level world = e.m_9236_();
        // Tests 11 rings (radius 3 to 23), 16 directions 22.5 degrees apart and 5 heights, which
        // is 880 spots. A spot needs a loaded block with no fluid, an empty collision shape and a
        // solid block below. The entity's box must also fit there.
        for (int radius = 3; radius <= 23; radius += 2) {
            for (int slice = 0; slice < 16; slice++) for (int dy = -1; dy <= 3; dy++) {
                double angle = slice * Math.PI / 8.0;
                BlockPos base = BlockPos.m_274561_(
                        e.m_20185_() + Math.cos(angle) * radius, e.m_20186_() + dy,
                        e.m_20189_() + Math.sin(angle) * radius);
                if (!world.m_46805_(base) || !world.m_6425_(base).m_76178_()
                        || !world.m_8055_(base).m_60812_(world, base).m_83281_()
                        || world.m_8055_(base.m_7495_()).m_60812_(world, base.m_7495_()).m_83281_()) continue;
                Vec3 candidate = Vec3.m_82539_(base);
                if (!dryFootprint(candidate) || world.m_186434_(e, e.m_20191_()
                        .m_82383_(candidate.m_82546_(e.m_20182_())).m_82406_(0.03D)).iterator().hasNext()) continue;
                double value = candidate.m_82554_(e.m_20182_());
                LivingEntity target = e.m_5448_();
                // The score adds the distance to a living target, so landings nearer it win. The
                // result is null if no spot passes.
                if (target != null && target.m_6084_()) value += candidate.m_82554_(target.m_20182_());
                if (value < score) { score = value; best = candidate; }
            }
        }
        return best;
    }
}
