/*
 * Plans a short evasive reposition for the Zinogre before a follow-up attack. choose tries eight
 * headings in two frames of reference and a fixed ladder of distances, and for each one it calls
 * path to simulate the evade clip tick by tick. landing then checks every intermediate position
 * for terrain, collision and target contact. motion rebuilds the same RideEvadeMotion from the
 * winning Plan, so playback follows the offsets that were checked.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideEvadeMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class ZinogreReposition {
    /**
     * Upper end of the distance ladder in choose, which climbs in steps of 1.16 (8 × 1.16 = 9.28).
     */
    static final double MAX_DISTANCE = 9.28;

    record Plan(RideEvadeMotion.Choice choice, double distance, String successor, Vec3 landing) {}

    /**
     * Starts the motion with the clip's tick length and root-motion delta, so the chosen distance
     * is spread over the clip's own movement curve.
     */
    static RideEvadeMotion motion(Plan plan) {
        RideEvadeMotion.Choice choice = plan.choice();
        ZinogreAssets.Action clip = ZinogreAssets.get(choice.action());
        RideEvadeMotion result = new RideEvadeMotion();
        result.begin(choice, clip.ticks(), plan.distance(), clip.clip()::rootDelta);
        return result;
    }

    /**
     * Casts four rays down from corner points 0.8 to each side, starting 0.5 above the spot and
     * reaching 1.4 below it, and stops at the first corner that fails. Each ray must hit a block
     * collider, and the second check on the block next to the hit must pass.
     */
    static boolean supported(ZinogreEntity host, Vec3 at) {
        for (double x : new double[] {-0.8, 0.8})
            for (double z : new double[] {-0.8, 0.8}) {
                Vec3 from = at.m_82520_(x, 0.5, z);
                BlockHitResult hit = host.m_9236_()
                        .m_45547_(new ClipContext(from, from.m_82520_(0, -1.4, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, host));
                if (hit.m_6662_() != HitResult.Type.BLOCK
                        || !host.m_9236_().m_6425_(hit.m_82425_().m_7494_()).m_76178_()) return false;
            }
        return true;
    }

    /**
     * Gives the clip's horizontal displacement after each tick, with ticks rounded up so a
     * fractional clip length still yields a final step. The offsets are relative to the start, and
     * vertical motion is dropped.
     */
    private static List<Vec3> path(RideEvadeMotion.Choice choice, double distance) {
        RideEvadeMotion motion = motion(new Plan(choice, distance, "", Vec3.f_82478_));
        ArrayList<Vec3> offsets = new ArrayList<>();
        Vec3 offset = Vec3.f_82478_;
        int ticks = (int) Math.ceil(ZinogreAssets.get(choice.action()).ticks());
        for (int tick = 1; tick <= ticks; tick++) {
            Vector3f delta = motion.advance(choice.action(), tick);
            offset = offset.m_82520_(delta.x, 0.0, delta.z);
            offsets.add(offset);
        }
        return offsets;
    }

    static Vec3 landing(ZinogreEntity host, RideEvadeMotion.Choice choice, double distance) {
        return landing(host, path(choice, distance));
    }

    /**
     * Returns null as soon as any tick's box is unloaded, outside the world border, colliding, or
     * unsupported. Contact with the target is allowed only if it continues from the start: once
     * the boxes separate, touching again rejects the path.
     */
    private static Vec3 landing(ZinogreEntity host, List<Vec3> offsets) {
        LivingEntity target = host.m_5448_();
        boolean touching = host.validTarget(target) && target.m_20191_().m_82381_(host.m_20191_());
        for (Vec3 offset : offsets) {
            Vec3 at = host.m_20182_().m_82549_(offset);
            AABB bounds = host.m_20191_().m_82383_(offset).m_82406_(0.02);
            if (!host.m_9236_().m_46805_(BlockPos.m_274446_(at)) || !host.m_9236_().m_6857_().m_61935_(bounds) || host.m_9236_().m_186434_(host, bounds).iterator().hasNext()
                    || !supported(host, at)) return null;
            if (!host.validTarget(target)) continue;
            if (target.m_20191_().m_82400_(0.1).m_82381_(bounds)) {
                if (!touching) return null;
            } else {
                touching = false;
            }
        }
        // On success this returns the final tick's position, which choose has already computed as
        // its landing point.
        return host.m_20182_().m_82549_(offsets.get(offsets.size() - 1));
    }

    static Plan choose(ZinogreEntity host, LivingEntity target, String successor, String previous) {
        return choose(host, target, successor, previous, true);
    }

    /**
     * Returns null when the successor is not an attack, the target is invalid or farther than 144
     * by the host's distance measure, or the successor already reaches after a plain turn.
     * Otherwise it returns the cheapest valid plan, or null if none is found.
     */
    static Plan choose(ZinogreEntity host, LivingEntity target, String successor, String previous, boolean allowTurn) {
        if (successor == null || !ZinogreMoves.attacking(successor) || !host.validTarget(target)
                || host.m_20280_(target) > 144.0 || ZinogreMoves.reachesAfterTurn(host, successor, target)) return null;
        Plan best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        // The eight 45° directions are tried twice: once relative to the host's current yaw and
        // once relative to the yaw that aims at the target.
        for (float frame : new float[] {host.m_146908_(), RideAim.yaw(host, target)})
            for (int direction = 0; direction < 8; direction++) {
                RideEvadeMotion.Choice choice = RideEvadeMotion.choose(frame, frame + direction * 45, 1f, 0f);
                float initialTurn = Math.abs(Mth.m_14177_(choice.heading() - host.m_146908_()));
                if (!allowTurn && initialTurn > 50f) continue;
                // A backward evade becomes a backstep that alternates sides: it is right if the
                // previous action was the left backstep, and left otherwise.
                if (choice.action().equals("ride_evade_back"))
                    choice = new RideEvadeMotion.Choice("backstep_native_left".equals(previous)
                            ? "backstep_native_right" : "backstep_native_left", choice.heading());
                Vec3 velocity = target.m_20184_().m_82542_(1, 0, 1);
                Vec3 observed = target.m_20182_().m_82546_(new Vec3(target.f_19854_, target.f_19855_, target.f_19856_)).m_82542_(1, 0, 1);
                // Uses the position change since the last tick if it is larger than the reported
                // velocity but no more than 1 in squared length. Speed is then capped at 0.35 per
                // tick.
                if (observed.m_82556_() <= 1 && observed.m_82556_() > velocity.m_82556_()) velocity = observed;
                if (velocity.m_82553_() > 0.35) velocity = velocity.m_82541_().m_82490_(0.35);
                // Predicted target position once the reposition clip has finished
                Vec3 forecast = target.m_20182_().m_82549_(velocity.m_82490_(Math.ceil(ZinogreAssets.get(choice.action()).ticks())));
                // Distances are tried in ascending order, and the break below keeps only the
                // shortest acceptable one for each direction.
                for (double distance : new double[] {1.16, 2.32, 3.48, 4.64, 5.8, 6.96, 8.12, 9.28}) {
                    List<Vec3> offsets = path(choice, distance);
                    Vec3 at = host.m_20182_().m_82549_(offsets.get(offsets.size() - 1));
                    // Thunder-ball successors reject landings that move toward the target, where
                    // the dot product is positive. Any successor rejects landings whose box
                    // overlaps the target's box grown by 0.2.
                    if ((successor.startsWith("thunder_ball") && at.m_82546_(host.m_20182_())
                            .m_82526_(target.m_20182_().m_82546_(host.m_20182_())) > 0)
                            || target.m_20191_().m_82400_(0.2).m_82381_(host.m_20191_().m_82383_(at.m_82546_(host.m_20182_())))) continue;
                    float facing = ZinogreMoves.facingFrom(host, successor, target, forecast, at, choice.heading(), 65f);
                    // The successor must be able to face the target both at its forecast position
                    // and at its current position.
                    if (!Float.isFinite(facing) || !Float.isFinite(ZinogreMoves.facingFrom(host, successor, target, target.m_20182_(), at, choice.heading(), 65f)) || landing(host, offsets) == null) continue;
                    // Example: travelling 2.32, turning 45° first (0.5), ending 30° off the needed
                    // facing (0.5), and repeating the previous action (0.10) gives a cost of 3.42.
                    double cost = at.m_82554_(host.m_20182_()) + initialTurn / 90f
                            + Math.abs(Mth.m_14177_(facing - choice.heading())) / 60f
                            + (choice.action().equals(previous) ? 0.10 : 0.0);
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = new Plan(choice, distance, successor, at);
                    }
                    break;
                }
            }
        return best;
    }

    private ZinogreReposition() {}
}
