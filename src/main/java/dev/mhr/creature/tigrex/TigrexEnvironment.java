/*
 * Answers collision questions about the Tigrex's posed body against block collision in its level,
 * all through static methods with no shared state. safeFraction samples a combined move, turn and
 * animation-clock advance; each sample goes through blockedAt to the six-argument blocked, which
 * poses the combat rig volumes with TigrexCombatRig.pose and checks each one for block overlap.
 * The other methods run separate probes: fang-tagged blocks near the part-0 volumes, vertical
 * clamping against the head shapes, a raised lane toward a target, a landing distance, and ray
 * probes for a wall ahead of the head bone.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.entity.ai.MonsterEnvironment;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Live collision queries for Tigrex motion. */
public final class TigrexEnvironment {
    private TigrexEnvironment() {}

    /**
     * The block tag under namespace "mhr", path "tigrex_fang_obstacles", tested by fangObstacle.
     */
    public static final TagKey<Block> FANG_OBSTACLES = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("mhr", "tigrex_fang_obstacles"));

    /**
     * Returns the largest safe prefix of the requested travel and turn, found
     * with a stepped sweep followed by a binary refinement.
     */
    public static float safeFraction(TigrexEntity actor, Vec3 positionDelta, float target,
            float fromClock, float toClock) {
        float start = actor.m_146908_();
        float yawDelta = Mth.m_14177_(target - start);
        // Sample at least every 0.2 blocks of travel, 3 degrees of turn and 1/60 s of clock.
        int travelSpan = (int) Math.ceil(positionDelta.m_82553_() / 0.2D);
        int angleSpan = (int) Math.ceil(Math.abs(yawDelta) / 3.0F);
        int clockSpan = (int) Math.ceil(Math.abs(toClock - fromClock) * 60.0F);
        // Example: moving 0.5 blocks gives ceil(2.5) = 3, turning 12 degrees gives 4, and no clock
        // change gives 0, so steps is 4. A request with no movement still takes one sample.
        int steps = Math.max(1, Math.max(travelSpan, Math.max(angleSpan, clockSpan)));
        var profile = actor.combatRig();
        var headShapes = headShapes(actor, profile);
        // Supported ground locomotion may step up to the terrain policy's step
        // height; every other state keeps a fixed 0.5 clearance.
        double steppedClearance = groundSupported(actor)
                && (TigrexEntity.free(actor.action())
                || TigrexEntity.chargeFamily(actor.action())
                || actor.action() == TigrexEntity.Action.TURN
                || actor.action() == TigrexEntity.Action.QUICK_TURN)
                ? TigrexEntity.TERRAIN_POLICY.stepHeight() : 0.5D;

        // safe holds the largest fraction known to be clear. Samples run from 1/steps up to 1 in
        // order, so the first blocked sample ends the sweep.
        float safe = 0.0F;
        for (int index = 1; index <= steps; ++index) {
            float fraction = (float) index / steps;
            if (blockedAt(actor, positionDelta, start, yawDelta, fromClock, toClock, fraction,
                    profile, headShapes, steppedClearance)) {
                float bad = fraction;
                // Five halvings between the last clear fraction and the first blocked one narrow
                // the gap to 1/32 of a step. Example with 4 steps, blocked at 0.5: the midpoints
                // tried are 0.375, then 0.3125 or 0.4375, and so on. The clear side is returned.
                for (int refinement = 0; refinement < 5; ++refinement) {
                    float mid = (safe + bad) * 0.5F;
                    if (blockedAt(actor, positionDelta, start, yawDelta, fromClock, toClock, mid,
                            profile, headShapes, steppedClearance)) bad = mid; else safe = mid;
                }
                return safe;
            }
            safe = fraction;
        }
        // Every sample was clear, so the whole requested motion is allowed.
        return 1.0F;
    }

    private static boolean blockedAt(TigrexEntity actor, Vec3 positionDelta, float start,
            float yawDelta, float fromClock, float toClock, float fraction, CombatRigProfile profile,
            List<String> headShapes, double steppedClearance) {
        float sampleClock = Mth.m_14179_(fraction, fromClock, toClock);
        // Position, yaw and clock are all taken at the same fraction, so the pose tested matches
        // where the body would be partway through the motion.
        var matrices = actor.movementPose(sampleClock, start + yawDelta * fraction);
        return blocked(actor, actor.m_20182_().m_82549_(positionDelta.m_82490_(fraction)), matrices, profile,
                headShapes, steppedClearance);
    }

    /**
     * On the ground, or not rising and with a block directly beneath the sole
     * of the bounding box.
     */
    private static boolean groundSupported(TigrexEntity actor) {
        if (actor.m_20096_()) return true;
        // Upward vertical velocity rules out support even when blocks lie below.
        if (actor.m_20068_() || actor.m_20184_().f_82480_ > 0.0D) return false;
        AABB bounds = actor.m_20191_();
        // The sole box is inset 0.02 at the sides and reaches 0.10 below the bottom. Only blocks
        // under the feet count, not walls beside the body.
        AABB sole = new AABB(bounds.f_82288_ + 0.02D, bounds.f_82289_ - 0.10D, bounds.f_82290_ + 0.02D,
                bounds.f_82291_ - 0.02D, bounds.f_82289_ + 0.001D, bounds.f_82293_ - 0.02D);
        return actor.m_9236_().m_186434_(actor, sole).iterator().hasNext();
    }

    private static List<String> headShapes(TigrexEntity actor, CombatRigProfile profile) {
        // Ids of the head's HURT shapes that are enabled on the actor. They are passed to
        // selected() for every volume query here.
        return profile.shapes().stream()
                .filter(s -> s.role() == CombatRigProfile.Role.HURT && s.part().equals("head")
                        && actor.shapeEnabled(s))
                .map(CombatRigProfile.Shape::id).toList();
    }

    /** Tests the current pose, turned to the given yaw, at the given origin. */
    public static boolean blocked(TigrexEntity actor, Vec3 origin, float targetYaw) {
        var profile = actor.combatRig();
        var headShapes = headShapes(actor, profile);
        Matrix4f[] pose = actor.poseMatrices(0.0F);
        // The pose is rotated about Y by the difference between the current and target yaw, in
        // radians, so the current pose is tested as if already turned.
        float localYaw = (float) Math.toRadians(actor.m_146908_() - targetYaw);
        Matrix4f[] world = new Matrix4f[pose.length];
        for (int i = 0; i < pose.length; ++i)
            world[i] = new Matrix4f().rotateY(localYaw).mul(pose[i]);
        return blocked(actor, origin, world, profile, headShapes);
    }

    private static boolean blocked(TigrexEntity actor, Vec3 origin, Matrix4f[] pose,
            CombatRigProfile profile, List<String> headShapes) {
        // Clearance here comes from MonsterEnvironment.bodyClearance rather than the step-height
        // choice made in safeFraction.
        return blocked(actor, origin, pose, profile, headShapes, MonsterEnvironment.bodyClearance(actor, 0.5));
    }

    /**
     * Clips each selected volume below origin + clearance and reports whether
     * any of them overlaps block collision.
     */
    private static boolean blocked(TigrexEntity actor, Vec3 origin, Matrix4f[] pose,
            CombatRigProfile profile, List<String> headShapes, double clearance) {
        List<CombatVolume> volumes = TigrexCombatRig.pose(origin, pose)
                .selected(profile, headShapes, actor::combatPartEnabled);
        for (CombatVolume volume : volumes) {
            AABB b = volume.bounds();
            // Raising the floor to origin height plus clearance ignores low terrain that the body
            // can step over. Example: with clearance 0.5, a volume spanning origin to origin+3 is
            // only tested from origin+0.5 upward.
            double floor = Math.max(b.f_82289_, origin.f_82480_ + clearance);
            // Keep at least 0.08 of height above the clipped floor.
            AABB clipped = new AABB(b.f_82288_, floor, b.f_82290_, b.f_82291_,
                    Math.max(b.f_82292_, floor + 0.08D), b.f_82293_).m_82406_(0.02D);
            if (actor.m_9236_().m_186434_(actor, clipped).iterator().hasNext()) return true;
        }
        return false;
    }

    /** Whether a fang-obstacle block's collision shape touches the expanded head volume. */
    public static boolean fangObstacle(TigrexEntity actor) {
        for (CombatVolume head : actor.precisePoseVolumes(0.0F)) {
            // Only volumes with part index 0 are checked.
            if (head.part() != 0) continue;
            // The 0.35 margin lets tagged blocks just outside the volume count as contact.
            AABB bounds = head.bounds().m_82400_(0.35D);
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(
                    bounds.f_82288_, bounds.f_82289_, bounds.f_82290_), BlockPos.m_274561_(
                    bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))) {
                BlockState state = actor.m_9236_().m_8055_(pos);
                if (!state.m_204336_(FANG_OBSTACLES)) continue;
                // Each collision box is moved to the block's position before the overlap test. A
                // tagged block with no collision boxes never counts.
                for (AABB shape : state.m_60812_(actor.m_9236_(), pos).m_83299_())
                    if (shape.m_82338_(pos).m_82381_(bounds)) return true;
            }
        }
        return false;
    }

    /** Delegates to the shared charge support check. */
    public static boolean supportedCharge(TigrexEntity actor, Vec3 direction) {
        return MonsterEnvironment.chargeSupported(actor, direction);
    }

    /** Clamps a vertical move so the head shapes do not enter block collision. */
    public static double verticalTravel(TigrexEntity actor, double requested) {
        // Near-zero requests skip the collision work.
        if (Math.abs(requested) < 1.0E-7D) return requested;
        double safe = requested;
        var profile = actor.combatRig();
        for (CombatVolume volume : actor.combatRigPose(0.0F)
                .selected(profile, headShapes(actor, profile), actor::combatPartEnabled)) {
            AABB bounds = volume.bounds().m_82406_(0.02D);
            // safe only shrinks and feeds into the next volume, so the result is the smallest
            // travel any head volume allows.
            safe = Shapes.m_193135_(Direction.Axis.Y, bounds,
                    actor.m_9236_().m_186434_(actor, bounds.m_82363_(0.0D, safe, 0.0D)), safe);
        }
        return safe;
    }

    /** Checks for blocks in the raised lane along the horizontal route to the target. */
    public static boolean attackRouteClear(TigrexEntity actor, Vec3 target) {
        // The vertical difference is dropped, so the lane follows the horizontal route only.
        Vec3 horizontal = target.m_82546_(actor.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        double thickness = actor.m_20205_() * 0.5D;
        // About one sample per block of distance. A target straight above or at the actor gives 0
        // steps and counts as clear.
        int steps = (int) Math.ceil(horizontal.m_165924_());
        for (int step = 1; step <= steps; ++step) {
            Vec3 p = actor.m_20182_().m_82549_(horizontal.m_82490_(step / (double) steps));
            // The lane starts 3.05 above each sample point, so ground-level obstacles are ignored.
            // The max with 3.5 keeps the lane at least 0.45 tall.
            AABB lane = new AABB(p.f_82479_ - thickness, p.f_82480_ + 3.05F, p.f_82481_ - thickness,
                    p.f_82479_ + thickness, p.f_82480_ + Math.max(3.5D, actor.m_20206_()), p.f_82481_ + thickness);
            if (actor.m_9236_().m_186434_(actor, lane).iterator().hasNext()) return false;
        }
        return true;
    }

    /** Travel distance from the head's forward reach plus body width, clamped to 2..15. */
    public static double landingDistance(TigrexEntity actor, Vec3 direction) {
        Vec3 horizontal = direction.m_82542_(1.0, 0.0, 1.0).m_82541_();
        // The first reach estimate is the head bone's offset projected onto the horizontal
        // direction.
        double surface = actor.bonePoint("head", new Vector3f(), 0.0F)
                .m_82546_(actor.m_20182_()).m_82526_(horizontal);
        for (CombatVolume volume : actor.precisePoseVolumes(0.0F)) {
            if (volume.part() != 0) continue;
            AABB bounds = volume.bounds();
            // Each axis picks the box edge on the side the direction points to, giving the
            // volume's furthest corner along the travel.
            Vec3 advancedEdge = new Vec3(horizontal.f_82479_ >= 0.0D ? bounds.f_82291_
                    : bounds.f_82288_, actor.m_20186_(), horizontal.f_82481_ >= 0.0D ? bounds.f_82293_
                    : bounds.f_82290_);
            surface = Math.max(surface,
                    advancedEdge.m_82546_(actor.m_20182_()).m_82526_(horizontal));
        }
        // Example: reach 4 and width 3 give 4 + 3 + 1 = 8. Any sum below 2 or above 15 is clamped.
        return Math.min(15.0D, Math.max(2.0D, surface + actor.m_20205_() + 1.0D));
    }

    /** First block hit ahead of the head, falling back to lower probes along the same axis. */
    public static BlockHitResult wallContact(TigrexEntity actor, Vec3 direction) {
        Vec3 mouth = actor.bonePoint("head", new Vector3f(), 0.0F);
        Vec3 ahead = direction.m_82542_(1.0, 0.0, 1.0).m_82541_();
        // The ray starts 2 blocks behind the head bone, so a wall it already touches is still
        // found. It ends 8 blocks ahead.
        BlockHitResult best = actor.m_9236_().m_45547_(new ClipContext(mouth.m_82549_(ahead.m_82490_(-2.0D)),
                mouth.m_82549_(ahead.m_82490_(8.0D)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor));
        if (best.m_6662_() == HitResult.Type.BLOCK) return best;
        // Fallback origins are tried in order: the head bone's horizontal position at body height
        // plus 0.75, the actor position plus 0.75, then a point from the bounding box. The first
        // block hit wins.
        for (Vec3 origin : List.of(new Vec3(mouth.f_82479_,
                actor.m_20186_() + 0.75D, mouth.f_82481_),
                actor.m_20182_().m_82520_(0.0D, 0.75D, 0.0D), actor.m_20191_().m_82399_())) {
            BlockHitResult hit = actor.m_9236_().m_45547_(new ClipContext(origin,
                    origin.m_82549_(ahead.m_82490_(8.0D)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, actor));
            if (hit.m_6662_() == HitResult.Type.BLOCK) return hit;
        }
        // With no hit anywhere, the first probe's non-block result is returned.
        return best;
    }
}
