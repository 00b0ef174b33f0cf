/*
 * Turns an attack key into a bound sequence of motion variants and judges whether that sequence
 * can run. bound expands the key through phases, may prefix a stand_up or stand_down bridge, and
 * for each phase has select pick the variant whose first pose best follows the previous phase's
 * last pose, carrying a side and an accumulated angle forward. routeClear replays the root travel
 * of the sequence into offsets for MonsterAttackRoute.clear, and eligible adds target, sight and
 * facing checks. phaseEnd picks a hand-off tick per motion. ROUTES and PHASE_ENDS are static
 * caches shared by every host and never cleared.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.entity.ai.MonsterAttackRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Arzuros attack phase sequencing and source-motion variant selection.
 *
 * <p>Expands an attack key into its phases, picks the motion variant for each
 * phase that best continues the previous pose, and checks the resulting
 * root-motion route.
 */
final class ArzurosMoves {
    /**
     * Keyed by the sequence's string form plus the enraged flag, so sequences with equal keys and
     * variant indices share one offset list.
     */
    private static final Map<String, List<Vec3>> ROUTES = new HashMap<>();
    /**
     * Holds phaseEnd results keyed by motion identity and next key; roar results are not stored
     * here.
     */
    private static final Map<String, Float> PHASE_ENDS = new HashMap<>();

    /**
     * A phase key paired with the index of its chosen entry in ArzurosAssets.VARIANTS; motion()
     * resolves it again on each call.
     */
    record Bound(String key, int variant) {
        ArzurosAssets.Action motion() { return ArzurosAssets.get(key, variant); }
    }

    static boolean attackEntry(String key) { return key.endsWith("prepare") || key.equals("turn_attack"); }

    /**
     * Scans a window of ages for the sampled pose closest to the first pose of next (or
     * upright_idle), adding a small per-tick penalty so earlier hand-offs win near-ties; keys
     * outside the listed set, or without combat windows, play to full length.
     */
    static float phaseEnd(ArzurosEntity host, ArzurosAssets.Action motion, String next) {
        String key = motion.key();
        // roar always hands off to upright_idle over ticks 55 to min(75, length); if the motion is
        // shorter than 55 ticks the loop never runs and 55 is returned.
        if (key.equals("roar")) {
            SkeletonPose incoming = ArzurosAssets.sample("upright_idle", 0); float best = 55, cost = Float.POSITIVE_INFINITY;
            for (float age = 55; age <= Math.min(75, motion.ticks()); age++) {
                // At .05 per tick, tick 65 beats tick 55 only if its pose cost is more than .5
                // lower.
                float score = poseCost(ArzurosAssets.sample(motion, age), incoming) + (age - 55) * .05f;
                if (score < cost) { cost = score; best = age; }
            }
            return best;
        }
        if (!Set.of("swipe", "combo_1", "combo_2", "combo_3", "combo_4", "hug", "slam", "hip_attack")
                .contains(key)) return motion.ticks();
        List<CombatRigProfile.Window> windows = host.combatRig().windows(key);
        if (windows.isEmpty()) return motion.ticks();
        String cacheKey = key + ":" + motion.source() + ":" + motion.slot() + ":" + motion.bank()
                + ":" + motion.motion() + ":" + next;
        Float cached = PHASE_ENDS.get(cacheKey); if (cached != null) return cached;
        // The search starts after the latest end among the combat windows, so the hand-off falls
        // after contact.
        float contactEnd = (float) windows.stream().mapToDouble(w -> w.end()).max().orElse(motion.ticks());
        boolean clawFollowup = next != null && next.startsWith("combo_");
        // Chaining from combo_2 or combo_3 into another combo phase waits 16 ticks after contact,
        // anything else 6; e.g. contact ending at 30 on combo_2 before combo_3 gives start 46 and
        // end min(ticks, 52).
        float recovery = clawFollowup && Set.of("combo_2", "combo_3").contains(key) ? 16 : 6;
        float start = Math.min(motion.ticks(), contactEnd + recovery);
        // Because 22 is at least either recovery, end is never below start and the loop runs at
        // least once.
        float end = clawFollowup ? Math.min(motion.ticks(), contactEnd + 22) : motion.ticks();
        SkeletonPose incoming = ArzurosAssets.sample(next != null ? next : "upright_idle", 0);
        float best = start, cost = Float.POSITIVE_INFINITY;
        for (float age = start; age <= end; age++) {
            float score = poseCost(ArzurosAssets.sample(motion, age), incoming) + (age - start) * .025f;
            if (score < cost) { cost = score; best = age; }
        }
        PHASE_ENDS.put(cacheKey, best);
        return best;
    }

    /**
     * Prepare keys that share a family map to one name; any other key is its own family.
     */
    static String family(String key) { return switch (key) { case "swipe_prepare", "combo_prepare" -> "claws";
            case "hip_prepare", "turn_attack" -> "rear"; case "grab_prepare", "hug_prepare" -> "embrace";
            default -> key; }; }

    /**
     * Phases start with the key itself; combo length depends on host state: rideState 2 gives one
     * strike, enraged or m_21223_ below 60% of m_21233_ gives four, otherwise two.
     */
    static List<String> phases(ArzurosEntity host, String key) {
        return switch (key) { case "swipe_prepare" -> List.of(key, "swipe");
            case "combo_prepare" -> host.rideState() == 2 ? List.of(key, "combo_1")
                    : host.enraged() || host.m_21223_() < host.m_21233_() * .6f ? List.of(key, "combo_1", "combo_2", "combo_3", "combo_4")
                    : List.of(key, "combo_1", "combo_2");
            case "charge_prepare" -> List.of(key, "charge", "charge_stop"); case "slam_prepare" -> List.of(key, "slam");
            case "hip_prepare" -> List.of(key, "hip_attack"); case "hug_prepare" -> List.of(key, "hug");
            case "grab_prepare" -> List.of(key, "grab", "grab_hold", "grab_end"); default -> List.of(key); }; }

    /**
     * Sums, over seven fixed bones, the squared rotation angle between the poses plus .0025 times
     * the squared position distance; the absolute dot treats q and -q as equal, and a 90-degree
     * difference (about 1.571) adds about 2.47.
     */
    static float poseCost(SkeletonPose before, SkeletonPose after) {
        float result = 0;
        for (String name : new String[] { "Cog", "Spine_00", "Spine_01", "L_Arm_00", "R_Arm_00", "L_Leg_00", "R_Leg_00" }) {
            int index = ArzurosAssets.SKELETON.index(name);
            float angle = 2 * (float) Math.acos(Mth.m_14036_(Math.abs(before.rotation(index).dot(after.rotation(index))), 0, 1));
            result += angle * angle + before.position(index).distanceSquared(after.position(index)) * .0025f;
        }
        return result;
    }

    /**
     * Raised means the solved Head_00 sits more than 20 units above Cog.
     */
    private static boolean raised(SkeletonPose pose) {
        SkeletonPose.WorldPose world = pose.solve();
        return world.position("Head_00").y - world.position("Cog").y > 20;
    }

    private static String side(ArzurosAssets.Action motion) {
        return motion.slot().contains("_RightInfo") ? "right" : motion.slot().contains("_LeftInfo") ? "left" : "";
    }

    private static Bound select(String key, SkeletonPose incoming, float angle, String side) {
        return select(key, incoming, angle, side, null);
    }

    /**
     * Returns the lowest-scoring variant, keeping the earlier index on ties; if every variant is
     * skipped by a turn limit, index 0 is returned anyway.
     */
    private static Bound select(String key, SkeletonPose incoming, float angle, String side, Boolean requiredRaised) {
        List<ArzurosAssets.Action> choices = ArzurosAssets.VARIANTS.get(key);
        int best = 0; float minimum = Float.POSITIVE_INFINITY;
        for (int index = 0; index < choices.size(); index++) {
            ArzurosAssets.Action choice = choices.get(index);
            SkeletonPose pose = ArzurosAssets.sample(choice, 0);
            float score = poseCost(incoming, pose);
            // hip_prepare variants may change root yaw by at most 20 over the clip, stand_ bridges
            // by at most 30.
            if (key.equals("hip_prepare") && Math.abs(Mth.m_14177_(
                    ArzurosAssets.rootYaw(choice, choice.ticks()) - ArzurosAssets.rootYaw(choice, 0))) > 20) continue;
            if (key.startsWith("stand_") && Math.abs(Mth.m_14177_(
                    ArzurosAssets.rootYaw(choice, choice.ticks()) - ArzurosAssets.rootYaw(choice, 0))) > 30) continue;
            // turn_attack's clip turn must agree with the target angle: both beyond 135 or both
            // within it, and beyond 35 both must share a sign.
            if (key.equals("turn_attack")) {
                float turn = -Mth.m_14177_(ArzurosAssets.rootYaw(choice, choice.ticks()) - ArzurosAssets.rootYaw(choice, 0));
                if ((Math.abs(angle) > 135) != (Math.abs(turn) > 135)
                        || Math.abs(angle) > 35 && Math.signum(turn) != Math.signum(angle)) continue;
            }
            // The 10000 penalties leave mismatched variants as a last resort instead of removing
            // them.
            if (raised(incoming) != raised(pose)) score += 10000;
            if (requiredRaised != null && requiredRaised != raised(pose)) score += 10000;
            // Penalize variants on the opposite side of the one already chosen.
            if (!side.isEmpty() && !side(choice).isEmpty() && !side.equals(side(choice))) score += 10000;
            // Adds .001 times the squared gap between target angle and clip turn; e.g. a gap of 40
            // adds 1.6.
            if (key.endsWith("prepare") || key.equals("turn_attack")) {
                float turn = -Mth.m_14177_(ArzurosAssets.rootYaw(choice, choice.ticks()) - ArzurosAssets.rootYaw(choice, 0));
                float difference = Mth.m_14177_(angle - turn);
                score += difference * difference * .001f;
            }
            if (score < minimum) { minimum = score; best = index; }
        }
        return new Bound(key, best);
    }

    /**
     * Each phase is chosen against the final pose of the one before, so phases must be selected in
     * order; the result is immutable.
     */
    static List<Bound> bound(ArzurosEntity host, String key) {
        ArrayList<Bound> result = new ArrayList<>();
        SkeletonPose incoming = host.pose(0).copy();
        // angle is the wrapped yaw from the host's facing to its target, or 0 without a valid
        // target; hip_prepare always uses 0.
        float angle = host.validAttackTarget(host.m_5448_())
                ? Mth.m_14177_(host.behavior.targetYaw(host.m_5448_()) - host.m_146908_()) : 0;
        if (key.equals("hip_prepare")) angle = 0;
        // Attack entries other than charge and slam must start upright; from a low pose a stand_up
        // bridge is added and the first phase is reselected from the bridge's end pose.
        boolean requiresUpright = attackEntry(key) && !Set.of("charge_prepare", "slam_prepare").contains(key);
        Bound first = select(key, incoming, angle, "", requiresUpright ? Boolean.TRUE : null);
        if (requiresUpright && !raised(incoming)) {
            Bound bridge = select("stand_up", incoming, 0, ""); result.add(bridge);
            incoming = ArzurosAssets.sample(bridge.motion(), bridge.motion().ticks());
            first = select(key, incoming, angle, "", Boolean.TRUE);
        } else if (!requiresUpright && !key.equals("roar") && raised(incoming) != ArzurosAssets.upright(first.motion(), false)) {
            Bound bridge = select(ArzurosAssets.upright(first.motion(), false) ? "stand_up" : "stand_down", incoming, 0, "");
            result.add(bridge); incoming = ArzurosAssets.sample(bridge.motion(), bridge.motion().ticks());
            first = select(key, incoming, angle, "");
        }
        String chosenSide = ""; boolean firstPhase = true;
        for (String phase : phases(host, key)) {
            // Later phases are biased toward the side of the last sided variant, and angle
            // accumulates the root-yaw change of each phase that owns root yaw.
            Bound selected = firstPhase ? first : select(phase, incoming, angle, chosenSide); firstPhase = false;
            result.add(selected); if (!side(selected.motion()).isEmpty()) chosenSide = side(selected.motion());
            ArzurosAssets.Action motion = selected.motion();
            incoming = ArzurosAssets.sample(motion, motion.ticks());
            if (ArzurosAssets.ownsRootYaw(phase)) {
                angle += Mth.m_14177_(ArzurosAssets.rootYaw(motion, motion.ticks()) - ArzurosAssets.rootYaw(motion, 0));
            }
        }
        // While rideState is 2, a trailing stand_down is added if the sequence ends in a different
        // upright state from ride_idle, except for ride_launch.
        if (host.rideState() == 2 && !key.equals("ride_launch")
                && raised(incoming) != ArzurosAssets.upright("ride_idle", false)) {
            result.add(select("stand_down", incoming, 0, ""));
        }
        return List.copyOf(result);
    }

    /**
     * Verifies that every selected motion phase, including its root travel
     * under the accumulated yaw of earlier phases, is clear.
     */
    static boolean routeClear(ArzurosEntity host, String key, float facing) {
        return routeClear(host, bound(host, key), facing);
    }

    static boolean routeClear(ArzurosEntity host, List<Bound> sequence, float facing) {
        // The key holds no position, so cached offsets are reused anywhere, while
        // MonsterAttackRoute.clear still runs against the current host and facing.
        String routeKey = sequence.toString() + ":" + host.enraged();
        List<Vec3> cached = ROUTES.get(routeKey);
        if (cached != null) return MonsterAttackRoute.clear(host, cached, facing);
        ArrayList<Vec3> offsets = new ArrayList<>();
        Vec3 origin = Vec3.f_82478_; float heading = 0;
        for (Bound selected : sequence) {
            String phase = selected.key(); ArzurosAssets.Action motion = selected.motion();
            // Enraged playback runs phases other than stand_ ones at rate 1.12.
            float duration = motion.ticks(); float rate = host.enraged() && !phase.startsWith("stand_") ? 1.12f : 1;
            // About 3.25 samples per tick; e.g. a 40-tick phase gives ceil(130) = 130 samples and
            // 131 offsets including both ends.
            int samples = Math.max(1, (int) Math.ceil(duration * .65 / .2));
            for (int sample = 0; sample <= samples; sample++) offsets.add(origin.m_82549_(
                    ArzurosAttackPlan.travel(motion, duration * sample / samples, rate)
                        .m_82524_((float) Math.toRadians(-heading))));
            // The next phase starts from this phase's last offset, and heading rotates its travel
            // by the yaw earlier phases turned.
            origin = offsets.get(offsets.size() - 1);
            if (ArzurosAttackPlan.ownsYaw(phase))
                heading -= Mth.m_14177_(ArzurosAssets.rootYaw(motion, duration) - ArzurosAssets.rootYaw(motion, 0));
        }
        ROUTES.put(routeKey, List.copyOf(offsets));
        return MonsterAttackRoute.clear(host, offsets, facing);
    }

    /** Checks target validity, line of sight, facing and route for the bound sequence of an attack key. */
    static boolean eligible(ArzurosEntity host, LivingEntity target, String key) {
        return eligible(host, target, bound(host, key));
    }

    /**
     * Sequences with a hip_ phase also need a rear target; a non-finite facing rejects the attack
     * before the route check runs.
     */
    static boolean eligible(ArzurosEntity host, LivingEntity target, List<Bound> sequence) {
        if (sequence.stream().anyMatch(phase -> phase.key().startsWith("hip_")) && !rearTarget(host, target))
            return false;
        float facing = ArzurosAttackPlan.facing(host, target, sequence, 0);
        return host.validAttackTarget(target)
                && host.m_21574_().m_148306_(target)
                && Float.isFinite(facing)
                && routeClear(host, sequence, facing);
    }

    /**
     * A rear target is valid, has m_20270_ below 6.5, and lies more than 110 of wrapped yaw away
     * from the host's facing.
     */
    static boolean rearTarget(ArzurosEntity host, LivingEntity target) {
        return host.validAttackTarget(target) && host.m_20270_(target) < 6.5
                && Math.abs(Mth.m_14177_(host.behavior.targetYaw(target) - host.m_146908_())) > 110;
    }

    private ArzurosMoves() {}
}
