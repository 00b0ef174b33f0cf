/*
 * Plans Zinogre attacks: it expands a starting move into its chain of animation phases, weights
 * and picks a move against a target, and predicts where each move's hit volumes and root path will
 * land so that moves which cannot connect or would collide are turned down. sequence gives the
 * phase list; contacts and route replay that list through ZinogrePoses root motion, height and
 * turning, sampling rig windows into CombatVolumes and walking the root into path points. reaches,
 * facingFrom and facing then use both results to test whether a turn toward the target lands a hit
 * along a clear path. The CONTACTS and ROUTES caches are touched only inside synchronized methods
 * and are held to 96 entries each.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ContactFacing;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.entity.ai.MonsterAttackRoute;
import dev.mhr.entity.ai.MonsterControlArbiter;
import dev.mhr.hunting.RideAim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import static java.util.Map.entry;

public final class ZinogreMoves {
    /**
     * Maps a start id to the ordered phases played for that move; a start with no entry plays as
     * one phase. A key need not equal its first phase: side_left plays side_left_start then
     * side_left, and thunder_ball_double begins with thunder_ball.
     */
    private static final Map<String, List<String>> SEQUENCES = Map.ofEntries(
            entry("punch_heavy_start", List.of("punch_heavy_start", "punch_heavy_hold", "ride_heavy_left")),
            entry("punch_heavy_right_start", List.of("punch_heavy_right_start", "punch_heavy_right_hold",
                    "ride_heavy_right")),
            entry("shoulder_left_start", List.of("shoulder_left_start", "shoulder_left")),
            entry("shoulder_right_start", List.of("shoulder_right_start", "shoulder_right")),
            entry("side_left", List.of("side_left_start", "side_left")),
            entry("side_right", List.of("side_right_start", "side_right")),
            entry("headbutt_start", List.of("headbutt_start", "headbutt")),
            entry("tail_start", List.of("tail_start", "tail_slam")),
            entry("back_slam_start", List.of("back_slam_start", "back_slam", "back_slam_hold", "back_slam_end")),
            entry("rush_start", List.of("rush_start", "rush", "rush_end")),
            entry("jump_attack_start", List.of("jump_attack_start", "jump_attack", "jump_attack_land",
                    "jump_attack_hold", "jump_attack_end")),
            entry("somersault_start", List.of("somersault_start", "somersault", "somersault_land", "somersault_end")),
            entry("somersault_right_start", List.of("somersault_right_start", "somersault_right",
                    "somersault_right_land", "somersault_right_end")),
            entry("upper_start", List.of("upper_start", "upper", "upper_follow", "upper_end")),
            entry("upper_right_start", List.of("upper_right_start", "upper_right", "upper_right_follow",
                    "upper_right_end")),
            entry("thunder_ball_double", List.of("thunder_ball", "thunder_ball_second")),
            entry("charge_start", List.of("charge_start", "charge_loop", "charge_end")));
    /**
     * Moves offered to CombatMoveSelector as id, family and base weight; the id is what sequence
     * expands. Mirrored sides share a family, and thunder_ball carries the lowest base weight,
     * 0.45.
     */
    private static final List<CombatMoveSelector.Move> CANDIDATES = List.of(
            new CombatMoveSelector.Move("punch_left", "punch", 1.0),
            new CombatMoveSelector.Move("punch_right", "punch", 1.0),
            new CombatMoveSelector.Move("punch_heavy_start", "punch_heavy", 0.7),
            new CombatMoveSelector.Move("punch_heavy_right_start", "punch_heavy", 0.7),
            new CombatMoveSelector.Move("shoulder_left_start", "shoulder", 0.7),
            new CombatMoveSelector.Move("shoulder_right_start", "shoulder", 0.7),
            new CombatMoveSelector.Move("headbutt_start", "headbutt", 1.25),
            new CombatMoveSelector.Move("side_left", "side", 1.0),
            new CombatMoveSelector.Move("side_right", "side", 1.0),
            new CombatMoveSelector.Move("tail_start", "tail", 0.85),
            new CombatMoveSelector.Move("back_slam_start", "back_slam", 0.8),
            new CombatMoveSelector.Move("rush_start", "rush", 0.7),
            new CombatMoveSelector.Move("jump_attack_start", "jump_attack", 0.65),
            new CombatMoveSelector.Move("somersault_start", "somersault", 0.6),
            new CombatMoveSelector.Move("somersault_right_start", "somersault", 0.6),
            new CombatMoveSelector.Move("upper_start", "upper", 0.55),
            new CombatMoveSelector.Move("upper_right_start", "upper", 0.55),
            new CombatMoveSelector.Move("thunder_ball", "thunder_ball", 0.45));
    /**
     * Phases counted as attacking, together with ADDED_PHASES and the two ride_heavy phases; the
     * charge phases appear in neither set, so attacking is false for them.
     */
    private static final Set<String> ATTACK_PHASES = Set.of("punch_left", "punch_right",
            "punch_heavy_start", "punch_heavy_hold",
            "headbutt_start", "headbutt", "side_left_start", "side_left", "side_right_start", "side_right",
            "tail_start", "tail_slam", "back_slam_start", "back_slam", "back_slam_hold", "back_slam_end",
            "rush_start", "rush", "rush_end", "jump_attack_start", "jump_attack", "jump_attack_land",
            "jump_attack_hold", "jump_attack_end", "somersault_start", "somersault", "somersault_land",
            "somersault_end", "upper_start", "upper", "upper_follow", "upper_end", "thunder_ball",
            "thunder_ball_second", "ride_launch");
    /**
     * Per-rig cache of precomputed hit volumes, keyed by start, tail flag, rounded punch angle and
     * powered flag; the weak keys let a rig's entries be dropped once the profile itself is no
     * longer referenced.
     */
    private static final Map<CombatRigProfile, Map<String, List<CombatVolume>>> CONTACTS = new WeakHashMap<>();
    /**
     * Path points keyed by start, rounded punch angle and powered flag; unlike CONTACTS this does
     * not depend on the rig.
     */
    private static final Map<String, List<Vec3>> ROUTES = new HashMap<>();

    /**
     * Returns the shared immutable list from SEQUENCES, or a one-element list holding start
     * itself.
     */
    public static List<String> sequence(String start) {
        List<String> sequence = SEQUENCES.get(start);
        if (sequence != null) {
            return sequence;
        }
        // The return value is discarded; only the call itself has any effect here.
        ZinogreAssets.get(start);
        return List.of(start);
    }

    /**
     * Only four starts are extended here, using powered and superEnraged state, the action origin
     * and a random roll; every other start gets the plain sequence.
     */
    public static List<String> sequence(ZinogreEntity zinogre, String start) {
        // Rider control uses plain sequences; the extended combos below apply to all other
        // owners.
        if (zinogre.controlOwner() != MonsterControlArbiter.Owner.RIDER) {
            // charge holds for scripted actions, for any owner other than NATURAL, when m_5448_
            // returns null, or when the squared distance to it exceeds 144, meaning beyond 12
            // blocks; it decides whether an unpowered combo ends in a charge series.
            boolean charge = zinogre.actionOrigin() == MonsterActionRuntime.Origin.SCRIPT
                    || zinogre.controlOwner() != MonsterControlArbiter.Owner.NATURAL
                    || zinogre.m_5448_() == null
                    || zinogre.m_20280_(zinogre.m_5448_()) > 12.0 * 12.0;
            if (start.equals("punch_left") || start.equals("punch_right")) {
                // Powered punches become a three-hit alternation, so punch_left yields punch_left,
                // punch_right, punch_left.
                if (zinogre.powered()) return List.of(start,
                        start.equals("punch_left") ? "punch_right" : "punch_left", start);
                // Unpowered, a punch stays single or, under charge, gains charge_start, one
                // charge_loop and charge_end.
                return charge ? appendCharge(sequence(start), 1) : sequence(start);
            } else if (start.equals("headbutt_start")) {
                ArrayList<String> sequence = new ArrayList<>(sequence(start));
                // Powered headbutt: super-enraged appends the four back slam phases, otherwise
                // three alternating punches follow.
                if (zinogre.powered()) return append(sequence,
                        zinogre.superEnraged() ? sequence("back_slam_start")
                                : List.of("punch_left", "punch_right", "punch_left"));
                // Unpowered headbutt rolls 0 to 2: 0 adds the tail sequence, 1 adds a two-loop
                // charge under charge and otherwise the same punch pair that 2 adds.
                return switch (zinogre.m_217043_().m_188503_(3)) {
                    case 0 -> append(sequence, sequence("tail_start"));
                    case 1 -> charge ? appendCharge(sequence, 2)
                            : append(sequence, List.of("punch_left", "punch_right"));
                    default -> append(sequence, List.of("punch_left", "punch_right"));
                };
            } else if (start.equals("rush_start")) {
                ArrayList<String> sequence = new ArrayList<>(sequence(start));
                // Super-enraged is tested first, so the rush runs into a back slam whatever the
                // powered state.
                if (zinogre.superEnraged()) return append(sequence, sequence("back_slam_start"));
                // A powered rush never gets a charge tail and stays the three listed rush phases.
                if (!zinogre.powered() && charge) return appendCharge(sequence, 2);
                return sequence;
            } else if (start.equals("thunder_ball")) {
                ArrayList<String> sequence = new ArrayList<>(sequence(start));
                // thunder_ball has no SEQUENCES entry, so the base is the single phase; only
                // unpowered under charge adds a two-loop charge.
                return !zinogre.powered() && charge ? appendCharge(sequence, 2) : sequence;
            }
            return sequence(start);
        }
        return sequence(start);
    }

    /**
     * Builds charge_start, then loops copies of charge_loop, then charge_end; loops 2 gives four
     * phases.
     */
    static List<String> chargeSeries(int loops) {
        // Counts below one or above three throw; the callers in this class pass 1 or 2.
        if (loops < 1 || loops > 3) {
            throw new IllegalArgumentException("Collection series must contain one to three loops");
        }
        ArrayList<String> result = new ArrayList<>();
        result.add("charge_start");
        for (int i = 0; i < loops; i++) result.add("charge_loop");
        result.add("charge_end");
        return List.copyOf(result);
    }

    /**
     * Returns a new immutable list of prefix then the charge series; prefix itself is left as it
     * was.
     */
    private static List<String> appendCharge(List<String> prefix, int loops) {
        ArrayList<String> result = new ArrayList<>(prefix);
        result.addAll(chargeSeries(loops));
        return List.copyOf(result);
    }

    /**
     * Concatenates into a new immutable list, so the shared SEQUENCES lists are never touched.
     */
    private static List<String> append(List<String> prefix, List<String> suffix) {
        ArrayList<String> result = new ArrayList<>(prefix);
        result.addAll(suffix);
        return List.copyOf(result);
    }

    /**
     * Length in ticks of one phase; thunder_ball directly followed by thunder_ball_second is cut
     * to 36.666668 ticks, and all other cases take the asset's own tick count.
     */
    public static float phaseDuration(String phase, String nextPhase) {
        return phase.equals("thunder_ball") && "thunder_ball_second".equals(nextPhase)
                ? 36.666668F : ZinogreAssets.get(phase).ticks();
    }

    /**
     * For natural actions, ends a phase at the later of an authored cutoff and two ticks past the
     * last fixed-end rig window, never past the full length; shoulder_left with a window ending at
     * 45 gives max(40, 47) = 47, then min(full, 47).
     */
    static float naturalDuration(ZinogreEntity zinogre, String phase, String nextPhase) {
        float full = phaseDuration(phase, nextPhase);
        // Scripted and other origins play the whole phase.
        if (zinogre.actionOrigin() != MonsterActionRuntime.Origin.NATURAL) return full;
        float authored = switch (phase) {
            case "shoulder_left", "shoulder_right" -> 40f;
            case "upper_end", "upper_right_end" -> 24f;
            case "somersault_end", "somersault_right_end" -> 20f;
            case "jump_attack_end" -> 28f;
            case "thunder_ball" -> 44f;
            case "rush_end" -> 28f;
            case "ride_heavy_left", "ride_heavy_right" -> 24f;
            // For unlisted phases authored equals full, so the min below gives back full whatever
            // the windows say.
            default -> full;
        };
        float trigger = authored;
        for (CombatRigProfile.Window w : zinogre.combatRig().windows(phase)) {
            // Windows that last until the action exits are skipped, so they cannot push the cutoff
            // out.
            if (!w.untilActionExit()) trigger = Math.max(trigger, w.end() + 2f);
        }
        return Math.min(full, trigger);
    }

    /**
     * Maps a start or phase id to its move family by prefix; punch_heavy is tested before punch
     * because every punch_heavy id also starts with punch, and ids with no listed prefix, such as
     * headbutt_start, are their own family.
     */
    public static String family(String start) {
        if (start.startsWith("punch_heavy")) return "punch_heavy";
        if (start.startsWith("punch")) return "punch";
        if (start.startsWith("side_")) return "side";
        if (start.startsWith("shoulder_")) return "shoulder";
        if (start.startsWith("upper_")) return "upper";
        if (start.startsWith("somersault_")) return "somersault";
        if (start.startsWith("thunder_ball")) return "thunder_ball";
        return start;
    }

    /**
     * ADDED_PHASES is declared after this method, but as a static final field it is set during
     * class initialization, before any call can reach here.
     */
    public static boolean attacking(String phase) {
        return ATTACK_PHASES.contains(phase) || ADDED_PHASES.contains(phase)
                || phase.equals("ride_heavy_left") || phase.equals("ride_heavy_right");
    }

    /**
     * Mirrored right-side variants and the shoulder phases, which count as attacking alongside
     * ATTACK_PHASES.
     */
    private static final Set<String> ADDED_PHASES = Set.of("punch_heavy_right_start", "punch_heavy_right_hold",
            "shoulder_left_start", "shoulder_left", "shoulder_right_start", "shoulder_right",
            "upper_right_start", "upper_right", "upper_right_follow", "upper_right_end",
            "somersault_right_start", "somersault_right", "somersault_right_land", "somersault_right_end");

    /**
     * Same as the full form with a punch angle of zero.
     */
    public static Vec3 rootStep(String phase, float tick, float target, Matrix4f zinogreToWorld) {
        return rootStep(phase, tick, target, zinogreToWorld, 0f);
    }

    /**
     * Same as the full form with powered and sand both false.
     */
    public static Vec3 rootStep(String phase, float tick, float target, Matrix4f zinogreToWorld,
                                float punchAngle) {
        return rootStep(phase, tick, target, zinogreToWorld, punchAngle, false, false);
    }

    /**
     * Root motion from tick to target: the model-space rootDelta is turned by the negative root
     * yaw, then by zinogreToWorld as a direction, so any translation in the matrix is ignored.
     * Height is dropped here and tracked separately through verticalDelta.
     */
    static Vec3 rootStep(String phase, float tick, float target, Matrix4f zinogreToWorld,
                                float punchAngle, boolean powered, boolean sand) {
        Vector3f local = new Quaternionf().rotationY(-ZinogrePoses.rootYaw(phase, tick,
                punchAngle, powered, sand)).transform(ZinogrePoses.rootDelta(phase, tick, target, punchAngle, powered, sand));
        zinogreToWorld.transformDirection(local);
        return new Vec3(local.x, 0, local.z);
    }

    /**
     * Same as the four-argument form with a punch angle of zero.
     */
    public static Vec3 rootTravel(String phase, float duration, Matrix4f zinogreToWorld) {
        return rootTravel(phase, duration, zinogreToWorld, 0f);
    }

    /**
     * Adds one root step per whole tick, each in the frame turned by the yaw built up before that
     * tick, then a partial last step; duration 2.5 sums the steps 0 to 1, 1 to 2 and 2 to 2.5.
     */
    public static Vec3 rootTravel(String phase, float duration, Matrix4f zinogreToWorld,
                                  float punchAngle) {
        Vec3 sum = Vec3.f_82478_;
        int whole = (int) Math.floor(duration);
        for (int i = 0; i < whole; i++) {
            sum = sum.m_82549_(rootStep(phase, i, i + 1, phaseWorld(zinogreToWorld, phase, i, punchAngle), punchAngle));
        }
        if (duration > whole) sum = sum.m_82549_(rootStep(phase, whole, duration,
                phaseWorld(zinogreToWorld, phase, whole, punchAngle), punchAngle));
        return sum;
    }

    /**
     * Same as the four-argument form with a punch angle of zero.
     */
    private static Matrix4f phaseWorld(Matrix4f current, String phase, float age) {
        return phaseWorld(current, phase, age, 0f);
    }

    /**
     * Returns a copy of current turned about Y by the negative of the turn built up over ticks 0
     * to age; the last slice is clamped at age, so age 2.5 sums turnDelta over 0 to 1, 1 to 2 and
     * 2 to 2.5, and current itself is not changed.
     */
    private static Matrix4f phaseWorld(Matrix4f current, String phase, float age, float punchAngle) {
        float degrees = 0f;
        for (float t = 0; t < age; t++) {
            degrees += ZinogrePoses.turnDelta(phase, t, Math.min(age, t + 1f), punchAngle);
        }
        return new Matrix4f(current).rotateY((float) Math.toRadians(-degrees));
    }

    /**
     * For the back slam hold phases, finds the first whole tick at which the fall from tick 0
     * brings rootY to zero or below, scanning at most 120 ticks; other phases, or a hold that
     * never lands, use the asset length rounded up.
     */
    public static float predictedTicks(String phase, float rootY) {
        if (phase.equals("back_slam_hold") || phase.equals("back_slam_hold_powered")) {
            for (int tick = 1; tick <= 120; tick++) {
                if (rootY + ZinogrePoses.verticalDelta(phase, 0f, tick) <= 0f) return tick;
            }
        }
        return (float) Math.ceil(ZinogreAssets.get(phase).ticks());
    }

    /**
     * Uses reachesAfterTurn, so a move may need up to a 180 degree turn to count as reachable.
     */
    public static String choose(
            ZinogreEntity zinogre,
            LivingEntity target,
            CombatMoveSelector selector,
            Predicate<String> available
    ) {
        return choose(zinogre, target, selector, available,
                move -> reachesAfterTurn(zinogre, move, target));
    }

    /**
     * Drops candidates that are not available, usable and reachable, weights each survivor by a
     * range factor divided by a facing-error penalty, and lets the selector draw with the entity's
     * random doubles.
     */
    static String choose(
            ZinogreEntity zinogre,
            LivingEntity target,
            CombatMoveSelector selector,
            Predicate<String> available,
            Predicate<String> reachable
    ) {
        boolean natural = naturalTactics(zinogre);
        // Under-body weighting applies only under natural control.
        boolean underBody = natural && ZinogreTactics.underBody(zinogre, target);
        return selector.choose(
                CANDIDATES,
                move -> available.test(move) && usable(zinogre, move) && reachable.test(move),
                move -> {
                    // error is how many degrees the monster must turn to reach the facing this
                    // move would use.
                    float error = Math.abs(Mth.m_14177_(
                            facing(zinogre, target, move) - zinogre.m_146908_()));
                    double distance = zinogre.m_20182_().m_82546_(target.m_20182_()).m_165924_();
                    double range;
                    // Range factors by distance: punches weigh 3 within 8 blocks, headbutt, rush
                    // and thunder_ball favour far targets, and side attacks favour near ones.
                    if (move.startsWith("punch")) range = distance <= 8.0 ? 3.0 : 1.0;
                    else if (move.equals("headbutt_start")) range = distance > 5.0 ? 2.0 : 1.0;
                    else if (move.startsWith("side")) range = distance < 5.0 ? 2.0 : 1.0;
                    else if (move.equals("rush_start")) range = distance > 9.0 ? 2.0 : 0.45;
                    else if (move.equals("thunder_ball")) range = distance > 12.0 ? 2.0 : 0.5;
                    else range = 1.0;
                    // With the target under the body these override the distance factors: back
                    // slam 5, side attacks 4, rush 3 and other body responses 2.
                    if (underBody) {
                        if (move.equals("back_slam_start")) range = 5.0;
                        else if (move.startsWith("side_")) range = 4.0;
                        else if (move.equals("rush_start")) range = 3.0;
                        else if (ZinogreTactics.bodyResponse(move)) range = 2.0;
                    }
                    // A punch at distance 6 with 35 degrees of error weighs 3 / (1 + 1) = 1.5;
                    // with no error it weighs 3.
                    return range / (1f + error / 35f);
                },
                zinogre.m_217043_()::m_188500_);
    }

    /**
     * Upper starts are offered only while powered; every other move passes.
     */
    private static boolean usable(ZinogreEntity zinogre, String move) {
        return (!move.equals("upper_start") && !move.equals("upper_right_start")) || zinogre.powered();
    }

    /**
     * Public check that allows at most a 100 degree turn.
     */
    public static boolean reaches(ZinogreEntity zinogre, String start, LivingEntity target) {
        return reaches(zinogre, start, target, 100f);
    }

    /**
     * Wider check, allowing up to 180 degrees, used when choosing.
     */
    static boolean reachesAfterTurn(ZinogreEntity zinogre, String start, LivingEntity target) {
        return reaches(zinogre, start, target, 180f);
    }

    /**
     * Under the body, rush succeeds only if an escape heading exists, and any other move only if
     * ZinogreTactics.bodyResponse accepts it.
     */
    private static boolean reaches(ZinogreEntity zinogre, String start, LivingEntity target,
            float turnRate) {
        if (target == null) return false;
        boolean underBody = naturalTactics(zinogre) && ZinogreTactics.underBody(zinogre, target);
        if (underBody && start.equals("rush_start")) {
            return Float.isFinite(escapeFacing(zinogre, target, turnRate));
        }
        if (!ZinogreTactics.bodyResponse(start) && underBody) return false;
        // Thunder balls skip the contact and path tests and ignore turnRate; the squared distance
        // must be at least 49 and below 500, from 7 blocks to about 22.4.
        if (start.startsWith("thunder_ball")) {
            double distance = zinogre.m_20280_(target);
            return distance >= 7.0 * 7.0 && distance < 500.0;
        }
        // Other moves need a finite contact facing within turnRate and a clear attack route at
        // that facing, built with the same punch angle blend.
        float facing = contactFacing(zinogre, target, start, turnRate);
        return Float.isFinite(facing) && MonsterAttackRoute.clear(zinogre,
                route(start, angleBlend(zinogre, target, start), zinogre.powered()), facing);
    }

    /**
     * For the three punch starts, the wrapped yaw gap from the current facing to RideAim.yaw
     * divided by 180, giving -1 to 1; aiming 90 degrees to one side gives 0.5. Other moves and a
     * null target give 0.
     */
    public static float angleBlend(ZinogreEntity zinogre, LivingEntity target, String start) {
        return target != null && (start.equals("punch_left") || start.equals("punch_right")
                || start.equals("punch_heavy_start"))
                ? Mth.m_14177_(RideAim.yaw(zinogre, target) - zinogre.m_146908_()) / 180f : 0f;
    }

    /**
     * Tests a supposed position and facing rather than the current ones, allowing a 180 degree
     * turn.
     */
    static boolean reachesFrom(
            ZinogreEntity zinogre,
            String start,
            LivingEntity target,
            Vec3 base,
            float facing
    ) {
        return Float.isFinite(facingFrom(zinogre, start, target,
                target.m_20182_(), base, facing, 180f));
    }

    /**
     * Yaw a move would be launched at from base toward targetPosition, or NaN when no yaw within
     * turnLimit connects, the target would be under the body, or any route point fails a level
     * check.
     */
    static float facingFrom(
            ZinogreEntity zinogre,
            String start,
            LivingEntity target,
            Vec3 targetPosition,
            Vec3 base,
            float facing,
            float turnLimit
    ) {
        Vec3 delta = targetPosition.m_82546_(base);
        if (start.startsWith("thunder_ball")) {
            // Thunder balls aim straight at the target with atan2(-dx, dz) in degrees, so a target
            // along +z gives 0.
            float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
            if (naturalTactics(zinogre) && ZinogreTactics.underBodyAt(zinogre,
                    targetPosition, target.m_20205_(), base, yaw)) return Float.NaN;
            return delta.m_82556_() >= 7.0 * 7.0 && delta.m_82556_() < 500.0
                    && Math.abs(Mth.m_14177_(yaw - facing)) <= turnLimit ? yaw : Float.NaN;
        }
        // Same blend as angleBlend, but measured from base and the given facing instead of the
        // entity's current yaw and RideAim.
        float punchAngle = 0f;
        if (start.equals("punch_left") || start.equals("punch_right")
                || start.equals("punch_heavy_start")) {
            float bearing = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
            punchAngle = Mth.m_14177_(bearing - facing) / 180f;
        }
        // Bit 0x20 of brokenMask selects the contact set without the tail tip.
        float yaw = targetFacing(contacts(zinogre.combatRig(), start,
                (zinogre.brokenMask() & 0x20) != 0, punchAngle,
                zinogre.powered()), delta, target.m_20205_(),
                target.m_20206_(), facing, turnLimit);
        if (!Float.isFinite(yaw)) return Float.NaN;
        if (naturalTactics(zinogre) && !ZinogreTactics.bodyResponse(start)
                && ZinogreTactics.underBodyAt(zinogre, targetPosition, target.m_20205_(), base, yaw)) {
            return Float.NaN;
        }
        // Each route point, turned by yaw and offset from base, moves the bounding box there,
        // grown by 0.02; if any of the three level checks on the point or box fails, the yaw is
        // rejected.
        for (Vec3 local : route(start, punchAngle, zinogre.powered())) {
            Vec3 point = base.m_82549_(local.m_82524_((float) Math.toRadians(-yaw)));
            AABB box = zinogre.m_20191_().m_82383_(point.m_82546_(zinogre.m_20182_())).m_82406_(0.02);
            if (!zinogre.m_9236_().m_46805_(BlockPos.m_274446_(point))
                    || !zinogre.m_9236_().m_6857_().m_61935_(box)
                    || zinogre.m_9236_().m_186434_(zinogre, box).iterator().hasNext()) {
                return Float.NaN;
            }
        }
        return yaw;
    }

    public static float facing(ZinogreEntity zinogre, LivingEntity target, String start) {
        return facing(zinogre, target, start, angleBlend(zinogre, target, start));
    }

    /**
     * Falls through thunder ball aim, an escape heading for an under-body rush, the contact facing
     * within 180 degrees, and finally RideAim.yaw when no contact facing is found.
     */
    public static float facing(ZinogreEntity zinogre, LivingEntity target, String start,
            float punchAngle) {
        if (start.startsWith("thunder_ball")) return RideAim.yaw(zinogre, target);
        if (start.equals("rush_start") && naturalTactics(zinogre)
                && ZinogreTactics.underBody(zinogre, target)) {
            float escape = escapeFacing(zinogre, target, 180f);
            if (Float.isFinite(escape)) return escape;
        }
        float contact = contactFacing(zinogre, target, start, 180f, punchAngle);
        return Float.isFinite(contact) ? contact : RideAim.yaw(zinogre, target);
    }

    /**
     * Natural tactics apply only while the NATURAL owner controls the monster.
     */
    private static boolean naturalTactics(ZinogreEntity zinogre) {
        return zinogre.controlOwner() == MonsterControlArbiter.Owner.NATURAL;
    }

    /**
     * Tries headings 0, ±45, ±90, ±135 and 180 degrees off the current yaw within turnRate,
     * keeping the supported, clear one whose rush landing gains at least 2 blocks from the target
     * at the lowest cost. Cost is turn minus four times the gain capped at 4: 45 degrees gaining 3
     * costs 33, so a straight rush gaining 2, costing -8, wins.
     */
    private static float escapeFacing(ZinogreEntity zinogre, LivingEntity target, float turnRate) {
        List<Vec3> routes = route("rush_start", 0f, zinogre.powered());
        if (routes.isEmpty()) return Float.NaN;
        // The last path point is the rush's whole displacement before turning to a heading.
        Vec3 travel = routes.get(routes.size() - 1);
        double base = zinogre.m_20182_().m_82546_(target.m_20182_()).m_165924_();
        float best = Float.NaN;
        double bestCost = Double.POSITIVE_INFINITY;
        for (float delta : new float[]{0, -45, 45, -90, 90, -135, 135, 180}) {
            if (Math.abs(delta) > turnRate) continue;
            float facing = zinogre.m_146908_() + delta;
            Vec3 landing = zinogre.m_20182_().m_82549_(travel.m_82524_((float) Math.toRadians(-facing)));
            double gain = landing.m_82546_(target.m_20182_()).m_165924_() - base;
            if (gain < 2.0 || !ZinogreReposition.supported(zinogre, landing)
                    || !MonsterAttackRoute.clear(zinogre, routes, facing)) continue;
            double cost = Math.abs(delta) - Math.min(4.0, gain) * 4.0;
            if (cost < bestCost) {
                best = facing;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * Solves from the current position and yaw, with the punch blend taken from angleBlend.
     */
    private static float contactFacing(ZinogreEntity zinogre, LivingEntity target, String start,
            float turnRate) {
        return contactFacing(zinogre, target, start, turnRate, angleBlend(zinogre, target, start));
    }

    private static float contactFacing(ZinogreEntity zinogre, LivingEntity target, String start,
            float turnRate, float punchAngle) {
        return targetFacing(contacts(zinogre.combatRig(), start,
                (zinogre.brokenMask() & 0x20) != 0, punchAngle, zinogre.powered()),
                target.m_20182_().m_82546_(zinogre.m_20182_()), target.m_20205_(),
                target.m_20206_(), zinogre.m_146908_(), turnRate);
    }

    /**
     * ContactFacing.solve searches the full 180 degrees around the bearing; the turn limit is
     * checked afterwards against the current facing, and anything beyond it becomes NaN.
     */
    static float targetFacing(List<CombatVolume> contacts, Vec3 delta, float targetWidth,
            float targetHeight, float facing, float maximumTurn) {
        float bearing = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float yaw = ContactFacing.solve(contacts, delta, targetWidth, targetHeight, bearing, 180f);
        return Float.isFinite(yaw) && Math.abs(Mth.m_14177_(yaw - facing)) <= maximumTurn
                ? yaw : Float.NaN;
    }

    /**
     * Same as the four-argument form with a punch angle of zero.
     */
    public static synchronized List<CombatVolume> contacts(CombatRigProfile rig, String start,
            boolean withoutTail) {
        return contacts(rig, start, withoutTail, 0f);
    }

    /**
     * Same as the full form with powered false.
     */
    public static synchronized List<CombatVolume> contacts(CombatRigProfile rig, String start,
            boolean withoutTail, float punchAngle) {
        return contacts(rig, start, withoutTail, punchAngle, false);
    }

    /**
     * Replays the whole phase chain and, for each rig window, samples poses placed at the running
     * root position, height and heading, collecting the chosen shapes' volumes into one immutable
     * list cached per rig.
     */
    private static synchronized List<CombatVolume> contacts(CombatRigProfile rig, String start,
            boolean withoutTail, float punchAngle, boolean powered) {
        // Rounded to eighths so nearby angles share a cache entry.
        punchAngle = Math.round(punchAngle * 8f) / 8f;
        // An access-ordered LinkedHashMap, so iteration starts at the least recently used key.
        var byRig = CONTACTS.computeIfAbsent(rig,
                unused -> new LinkedHashMap<>(32, 0.75f, true));
        String key = start + ":" + withoutTail + ":" + punchAngle + ":" + powered;
        List<CombatVolume> cached = byRig.get(key);
        if (cached != null) return cached;
        // At 96 entries the least recently used key is dropped before the new one is built.
        if (byRig.size() >= 96) byRig.remove(byRig.keySet().iterator().next());
        // The tail-less list is filtered from the full list, which the nested call builds and
        // caches first; the lock is reentrant, so that call holds the same monitor.
        if (withoutTail) {
            List<CombatVolume> muted = contacts(rig, start, false, punchAngle, powered).stream()
                    .filter(volume -> !rig.part(volume.part()).id().equals("tail_tip"))
                    .toList();
            byRig.put(key, muted);
            return muted;
        }
        ArrayList<CombatVolume> result = new ArrayList<>();
        // The frame starts a half turn about Y, scaled from model units to blocks, and is advanced
        // phase by phase below.
        Matrix4f zinogreToWorld = new Matrix4f().rotationY((float) Math.PI)
                .scale(ZinogreAssets.MODEL_TO_BLOCKS);
        Vec3 root = Vec3.f_82478_;
        float rootY = 0f;
        List<String> phases = sequence(start);
        for (int phaseIndex = 0; phaseIndex < phases.size(); phaseIndex++) {
            String phase = phases.get(phaseIndex);
            String asset = ZinogrePoses.variant(phase, punchAngle, powered);
            String next = phaseIndex + 1 < phases.size() ? phases.get(phaseIndex + 1) : null;
            // back_slam_hold lasts until the predicted landing from the height reached so far;
            // other phases pass the next phase so the thunder ball pair gets its shortened first
            // phase.
            float duration = phase.equals("back_slam_hold") ? predictedTicks(asset, rootY)
                    : phaseDuration(phase, next);
            for (CombatRigProfile.Window window : rig.windows(phase)) {
                // Windows lasting until action exit end just before the phase does; others end
                // just before their own end, clamped to the phase.
                float end = window.untilActionExit() ? Math.nextDown(duration)
                        : Math.min(Math.nextDown(window.end()), duration);
                if (end < window.start()) continue;
                // About three samples per tick: a window from 2 to 5 gives 9 steps and 10 samples,
                // both ends included.
                int steps = Math.max(1, (int) Math.ceil((end - window.start()) * 3f));
                for (int step = 0; step <= steps; step++) {
                    float tick = Mth.m_14179_(step / (float) steps, window.start(), end);
                    // Height is held at zero or above.
                    float y = Math.max(0, rootY + ZinogrePoses.verticalDelta(asset, 0, tick));
                    Vec3 position = root.m_82549_(rootTravel(asset, tick, zinogreToWorld, punchAngle))
                            .m_82520_(0, y, 0);
                    result.addAll(new CombatRigPose(position,
                            phaseWorld(zinogreToWorld, asset, tick, punchAngle),
                            ZinogrePoses.sample(phase, tick, punchAngle, powered).solve())
                            .selected(rig, window.shapes(), part -> !withoutTail || !part.equals("tail_tip")));
                }
            }
            // Position, height and heading advance by the whole phase so the next phase starts
            // where this one ended.
            Vec3 advance = rootTravel(asset, duration, zinogreToWorld, punchAngle);
            root = root.m_82549_(advance);
            rootY = Math.max(0, rootY + ZinogrePoses.verticalDelta(asset, 0, duration));
            zinogreToWorld.set(phaseWorld(zinogreToWorld, asset, duration, punchAngle));
        }
        List<CombatVolume> stored = List.copyOf(result);
        byRig.put(key, stored);
        return stored;
    }

    /**
     * Walks the phase chain tick by tick, adding points at most about half a block apart with
     * height interpolated; a 1.2 block step yields points at one third, two thirds and its end,
     * and the origin itself is never added.
     */
    private static synchronized List<Vec3> route(String start, float punchAngle, boolean powered) {
        float cacheAngle = Math.round(punchAngle * 8f) / 8f;
        String key = start + ":" + cacheAngle + ":" + powered;
        // Unlike CONTACTS this clears every entry at once when it reaches 96.
        if (ROUTES.size() >= 96) ROUTES.clear();
        return ROUTES.computeIfAbsent(key, unused -> {
            ArrayList<Vec3> result = new ArrayList<>();
            Matrix4f zinogreToWorld = new Matrix4f().rotationY((float) Math.PI)
                    .scale(ZinogreAssets.MODEL_TO_BLOCKS);
            Vec3 root = Vec3.f_82478_;
            float rootY = 0f;
            List<String> phases = sequence(start);
            for (int phaseIndex = 0; phaseIndex < phases.size(); phaseIndex++) {
                String phase = phases.get(phaseIndex);
                String asset = ZinogrePoses.variant(phase, cacheAngle, powered);
                String next = phaseIndex + 1 < phases.size() ? phases.get(phaseIndex + 1) : null;
                float duration = phase.equals("back_slam_hold") ? predictedTicks(asset, rootY)
                        : phaseDuration(phase, next);
                // The last slice is partial when duration is not whole.
                for (float tick = 0; tick < duration; tick++) {
                    float end = Math.min(duration, tick + 1f);
                    Vec3 step = rootStep(asset, tick, end,
                            phaseWorld(zinogreToWorld, asset, tick, cacheAngle), cacheAngle);
                    float nextY = Math.max(0f, rootY + ZinogrePoses.verticalDelta(asset, tick, end));
                    int splits = Math.max(1, (int) Math.ceil(step.m_82553_() / 0.5));
                    for (int split = 1; split <= splits; split++) {
                        result.add(root.m_82549_(step.m_82490_((double) split / splits))
                                .m_82520_(0, Mth.m_14179_(split / (float) splits, rootY, nextY), 0));
                    }
                    root = root.m_82549_(step);
                    rootY = nextY;
                }
                zinogreToWorld.set(phaseWorld(zinogreToWorld, asset, duration, cacheAngle));
            }
            return List.copyOf(result);
        });
    }

    /**
     * Fills the contact cache for each candidate except thunder balls, with the tail present,
     * punch angle zero and unpowered; the thunder ball paths here aim by yaw and distance and
     * never read contacts.
     */
    public static void prepare(CombatRigProfile rig) {
        for (CombatMoveSelector.Move move : CANDIDATES) {
            String start = move.id();
            if (!start.startsWith("thunder_ball")) contacts(rig, start, false);
        }
    }

    /**
     * No instances; every member is static.
     */
    private ZinogreMoves() {
    }
}
