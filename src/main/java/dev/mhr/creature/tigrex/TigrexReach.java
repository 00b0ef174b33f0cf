/*
 * Decides whether a Tigrex attack move reaches a target: now, from a given origin and yaw, or as a
 * finishing roar. It poses combat volumes from animation clips and tests each one against a box
 * sized to the target. measured plays any preparation clips first, adding up their root travel,
 * turn and elapsed ticks. It then poses each hit window of the action clip at 25 evenly spaced
 * times. Results live in a static map keyed by action, mirror and preparation, cleared whenever
 * CombatRigs.revision() changes. Rock, leap and rush moves use distance, facing and route checks
 * instead, and facing/facingAt choose a yaw from the same samples.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.combat.status.StatusEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class TigrexReach {
    /**
     * One posed volume, the horizontal root offset it was posed at, and the ticks since the
     * preparation began, with each clip's time divided by its playback rate.
     */
    private record Sample(CombatVolume volume, Vec3 root, double ticks) {
    }

    /**
     * Shared by every Tigrex and keyed as "action/mirror/preparation"; the stored lists are
     * immutable copies, so callers share them.
     */
    private static final Map<String, List<Sample>> CACHE = new HashMap<>();
    /**
     * Starting at Long.MIN_VALUE makes the first measured call clear and adopt the current rig
     * revision, unless that revision is itself Long.MIN_VALUE.
     */
    private static long revision = Long.MIN_VALUE;

    /** Whether the move's posed clip volumes reach the target from the current position. */
    public static boolean ready(TigrexEntity exact, LivingEntity target, TigrexAttackPlanner.Move move) {
        return ready(exact, target, move, false);
    }

    /**
     * Keeps the mirror the Tigrex is already playing with, so a follow-up strike is measured on
     * the same side as the running animation.
     */
    static boolean continuation(TigrexEntity exact, LivingEntity target, TigrexAttackPlanner.Move move) {
        return ready(exact, target, move, true);
    }

    /** Continuations keep the current mirror; otherwise it follows the side the target is on. */
    private static boolean ready(TigrexEntity exact, LivingEntity target, TigrexAttackPlanner.Move move, boolean active) {
        Vec3 toTarget = target.m_20182_().m_82546_(exact.m_20182_());
        double distance = toTarget.m_165924_();
        // facing scores how closely the target lies along the Tigrex's yaw direction in the
        // horizontal plane, so the later thresholds from 0.5 up to 0.9 require the target ever
        // nearer to straight ahead.
        double facing = Vec3.m_82498_(0, exact.m_146908_()).m_82526_(toTarget.m_82542_(1, 0, 1).m_82541_());
        boolean mirror = active ? exact.mirrored() : localMirror(exact, target);
        boolean meleePressure = target instanceof Mob mob
                && mob.m_5448_() == exact && !ControlEffects.controlled(target);

        // The backstep is measured as a check bite preceded by two preparations, split on '>' in
        // measured, so the backstep's travel and duration move the bite volumes and delay their
        // ticks.
        if (move == TigrexAttackPlanner.Move.BACKSTEP) return distance < 5 && facing > 0.5
                && intersects(exact, target, measured(exact, "check_bite", mirror, "backstep>check_prepare"));
        // The rock needs a band of 5 to 29 blocks and less than 5 blocks of height difference;
        // only then is the costlier release simulation run.
        if (move == TigrexAttackPlanner.Move.ROCK) {
            return distance > 5 && distance < 29 && facing > 0.7 && Math.abs(toTarget.f_82480_) < 5
                    && rockReaches(exact, target, mirror);
        }
        // Leap and rush sample no volumes; they rely on distance bands, a tight facing cone and a
        // clear route. Rush also allows less than 3 blocks of height difference.
        if (move == TigrexAttackPlanner.Move.LEAP) return distance > 8 && distance < 24 && facing > 0.85 && Math.abs(toTarget.f_82480_) < 5
                && TigrexEnvironment.attackRouteClear(exact, target.m_20182_());
        if (move == TigrexAttackPlanner.Move.RUSH) return distance > 8 && distance < 25 && facing > 0.9 && Math.abs(toTarget.f_82480_) < 2.99
                && TigrexEnvironment.attackRouteClear(exact, target.m_20182_());

        // A tail move uses back_tail when the target is behind (facing below 0). Any move not
        // handled above and not listed here throws.
        String action = switch (move) {
            case BITE -> "bite";
            case HEAVY -> "heavy_bite";
            case CHECK -> "check_bite";
            case TAIL -> facing < 0 ? "back_tail" : "tail_spin";
            case ROAR -> "roar";
            case SLAM -> exact.enraged() ? "slam_angry" : "slam";
            default -> throw new IllegalArgumentException();
        };
        // Moves with no preparation, such as the tail, are sampled from tick 0 of their strike
        // clip. A slam uses the long preparation beyond 10 blocks.
        String preparation = switch (move) {
            case BITE -> "bite_prepare";
            case HEAVY -> "heavy_bite_prepare";
            case CHECK -> "check_prepare";
            case ROAR -> "roar_prepare";
            case SLAM -> distance > 10 ? "slam_long_prepare" : "slam_prepare";
            default -> null;
        };
        return intersects(exact, target, measured(exact, action, mirror, preparation));
    }

    private static boolean intersects(TigrexEntity exact, LivingEntity target, List<Sample> shapes) {
        return intersects(exact, target, shapes, exact.m_20182_(), exact.m_146908_());
    }

    private static boolean intersects(TigrexEntity exact, LivingEntity target, List<Sample> shapes, Vec3 origin, float root) {
        return intersects(exact, target, shapes, origin, root, null);
    }

    /**
     * The roar is measured unmirrored, and the target is moved along velocity for each sample's
     * tick. Melee pressure is turned off because velocity is non-null.
     */
    static boolean finisherRoarReady(TigrexEntity exact, LivingEntity target, Vec3 velocity) {
        return intersects(exact, target, measured(exact, "roar", false, "roar_prepare"),
                exact.m_20182_(), exact.m_146908_(), velocity);
    }

    /**
     * Places a target-sized box for each sample and returns true on the first overlap; an empty
     * sample list gives false. rate divides the sample ticks, so a faster Tigrex leaves the target
     * less time to move. The 0.01 floor stops a zero rate from dividing by zero.
     */
    private static boolean intersects(TigrexEntity exact, LivingEntity target, List<Sample> shapes, Vec3 position, float root, Vec3 velocity) {
        Vec3 target0 = target.m_20182_().m_82546_(position);
        float width = target.m_20205_();
        // Melee pressure applies when the target is a Mob whose m_5448_ is this Tigrex and
        // ControlEffects does not control it. Such a target is assumed to walk toward the attack.
        boolean meleePressure = velocity == null && target instanceof Mob mob
                && mob.m_5448_() == exact && !ControlEffects.controlled(target);
        double speed = meleePressure
                ? Math.max(target.m_20184_().m_165924_(),
                target.m_21133_(Attributes.f_22279_)) : 0;
        // For example, a target 0.6 wide and a Tigrex 3 wide give sqrt(1.2² + 3) ≈ 2.11 blocks.
        double stopDistance = Math.sqrt(Math.pow(target.m_20205_() * 2, 2) + exact.m_20205_());
        double rate = (exact.enraged() ? 1.1 : 1) * StatusEngine.actionRate(exact);
        for (Sample sample : shapes) {
            Vec3 here = velocity == null ? target0 : target0.m_82549_(velocity.m_82490_(sample.ticks() / Math.max(0.01, rate)));
            if (meleePressure) {
                // The sample's root offset is rotated by the current yaw, and the target is moved
                // toward it by at most speed × ticks / rate. It stops stopDistance short of that
                // point. For example, with speed 0.3, 10 ticks and rate 1 the target could cover 3
                // blocks. With 4 blocks to the root and a 2.11 stop distance, it advances only
                // 1.89.
                Vec3 anticipation = sample.root().m_82524_((float) Math.toRadians(-root));
                Vec3 toRoot = anticipation.m_82546_(target0).m_82542_(1, 0, 1);
                double advance = Math.min(speed * sample.ticks() / Math.max(0.01, rate),
                        Math.max(0, toRoot.m_82553_() - stopDistance));
                here = target0.m_82549_(toRoot.m_82541_().m_82490_(advance));
            }
            // A unit cube is scaled to width × height × width and shifted so it is centred
            // horizontally on the target with its base at the target's feet. It is then turned by
            // root degrees into the frame the sample volumes use.
            CombatVolume solid = new CombatVolume(-1, Vec3.f_82478_, new Matrix4f().rotateY(
                    (float) Math.toRadians(root)).translate((float) here.f_82479_ - width / 2, (float) here.f_82480_, (float) here.f_82481_ - width / 2)
                    .scale(width, target.m_20206_(), width));
            if (sample.volume().intersects(solid)) return true;
        }
        return false;
    }

    /** Whether the move reaches the target from the given origin and yaw. */
    static boolean reachesFrom(TigrexEntity exact, LivingEntity target, TigrexAttackPlanner.Move move, Vec3 position, float yaw) {
        String clip = switch (move) {
            case BITE -> "bite";
            case HEAVY -> "heavy_bite";
            case CHECK -> "check_bite";
            case TAIL -> "tail_spin";
            case ROAR -> "roar";
            default -> null;
        };
        if (clip == null) return false;
        Vec3 current = target.m_20182_().m_82546_(position);
        boolean mirror = current.m_82524_((float) Math.toRadians(yaw)).f_82479_ > 0;
        String preparation = switch (move) {
            case BITE -> "bite_prepare";
            case HEAVY -> "heavy_bite_prepare";
            case CHECK -> "check_prepare";
            case ROAR -> "roar_prepare";
            default -> null;
        };
        return intersects(exact, target, measured(exact, clip, mirror, preparation), position, yaw);
    }

    /** Whether the target overlaps a body volume above the Tigrex's feet, or stands close to its center. */
    static boolean underBody(TigrexEntity exact, LivingEntity target) {
        AABB player = target.m_20191_();
        for (CombatVolume volume : exact.precisePoseVolumes(0)) {
            if (volume.part() != 1) continue;
            AABB body = volume.bounds();
            if (player.f_82291_ > body.f_82288_ && player.f_82288_ < body.f_82291_
                    && player.f_82293_ > body.f_82290_ && player.f_82290_ < body.f_82293_
                    && player.f_82289_ < body.f_82292_ && player.f_82292_ > exact.m_20186_()) {
                return true;
            }
        }
        return target.m_20182_().m_82546_(exact.m_20182_()).m_165924_() < 3.5;
    }

    /** Whether the target lies on the positive local x side of the Tigrex. */
    private static boolean localMirror(TigrexEntity exact, LivingEntity target) {
        return target.m_20182_().m_82546_(exact.m_20182_())
                .m_82524_((float) Math.toRadians(exact.m_146908_())).f_82479_ > 0;
    }

    /** Checks whether a rock released from the hands after the preparation reaches the target. */
    private static boolean rockReaches(TigrexEntity exact, LivingEntity target, boolean currentMirror) {
        String prepare = exact.enraged() ? "rock_mr_prepare" : "rock_prepare";
        var prepared = TigrexBehavior.choose(prepare, currentMirror);
        double seconds = TigrexBehavior.duration(prepare, prepared.source());
        Vector3f prepareRoot = TigrexEntity.RIG.rootDelta(
                TigrexBehavior.travelSource(prepare, prepared.source()), 0, seconds, false, prepared.mirrored());
        new Matrix4f().rotateY((float) Math.toRadians(180 - exact.m_146908_()))
                .scale(TigrexEntity.SCALE).transformDirection(prepareRoot);
        float yaw = exact.m_146908_() + TigrexEntity.RIG.rootTurn(prepared.source(), 0, seconds, prepared.mirrored());
        var launch = TigrexBehavior.choose("rock", prepared.mirrored());
        double launchEntryTime = TigrexBehavior.duration("rock", launch.source()) * 0.3;
        Vector3f root = TigrexEntity.RIG.rootDelta(TigrexBehavior.travelSource("rock", launch.source()), 0, launchEntryTime, false, launch.mirrored());
        new Matrix4f().rotateY((float) Math.toRadians(180 - yaw)).scale(TigrexEntity.SCALE).transformDirection(root);
        yaw += TigrexEntity.RIG.rootTurn(launch.source(), 0, launchEntryTime, launch.mirrored());
        Matrix4f[] world = TigrexEntity.RIG.entitySpace(TigrexEntity.RIG.matrices(TigrexEntity.RIG.sampleRuntime(
                launch.source(), launchEntryTime, false, launch.mirrored())), yaw, TigrexEntity.SCALE);
        Vector3f hands = new Vector3f();
        // Each hand contributes half its entity-space position, giving the midpoint of both hands.
        // Both names must be present in canonical_names.
        for (String hand : new String[]{"L_hand", "R_hand"}) {
            int index = Arrays.asList(TigrexNativeRig.CONTRACT.canonical_names()).indexOf(hand);
            hands.add(world[index].transformPosition(new Vector3f()).mul(.5f));
        }
        Vec3 validated = exact.m_20182_().m_82520_(
                prepareRoot.x + root.x + hands.x, hands.y, prepareRoot.z + root.z + hands.z);
        // A ray cast from 2 blocks above to 4 below snaps the release to 0.65 above the ground it
        // hits. With no block hit, the hand height is kept.
        BlockHitResult ground = exact.m_9236_().m_45547_(new ClipContext(validated.m_82520_(0, 2, 0),
                validated.m_82520_(0, -4, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, exact));
        Vec3 release = new Vec3(validated.f_82479_, ground.m_6662_() == HitResult.Type.BLOCK
                ? ground.m_82450_().f_82480_ + .65 : validated.f_82480_, validated.f_82481_);
        return TigrexRock.reaches(exact, target, release, yaw);
    }

    private static List<Sample> measured(TigrexEntity exact, String action, boolean mirror) {
        return measured(exact, action, mirror, null);
    }

    /**
     * Preparations are applied in order, and each one's chosen mirror is passed on to the next one
     * and then to the action. Root travel is summed only for clips that move the root. Ticks
     * convert as seconds × 20 / rate: a 1.5 s preparation at rate 1.25 adds 24 ticks.
     */
    private static List<Sample> measured(TigrexEntity exact, String action, boolean mirror, String preparation) {
        if (revision != CombatRigs.revision()) {
            CACHE.clear();
            revision = CombatRigs.revision();
        }
        String cacheKey = action + "/" + mirror + "/" + preparation;
        if (CACHE.containsKey(cacheKey)) return CACHE.get(cacheKey);
        CombatRigProfile rig = exact.combatRig();
        float rootBeforePreparation = 0;
        Vector3f travelBeforePreparation = new Vector3f();
        double preparationRealTicks = 0;
        if (preparation != null) for (String prepare : preparation.split(">")) {
            var prepared = TigrexBehavior.choose(prepare, mirror);
            double seconds = TigrexBehavior.duration(prepare, prepared.source());
            if (TigrexBehavior.movesRoot(prepare)) {
                Vector3f root = TigrexEntity.RIG.rootDelta(
                        TigrexBehavior.travelSource(prepare, prepared.source()), 0, seconds, false, prepared.mirrored());
                new Matrix4f().rotateY((float) Math.toRadians(180 - rootBeforePreparation))
                        .scale(TigrexEntity.SCALE).transformDirection(root);
                travelBeforePreparation.add(root);
                rootBeforePreparation += TigrexEntity.RIG.rootTurn(prepared.source(), 0, seconds, prepared.mirrored());
            }
            preparationRealTicks += seconds * 20 / TigrexBehavior.rate(prepare);
            mirror = prepared.mirrored();
        }
        var source = TigrexBehavior.choose(action, mirror);
        String sourceClip = source.source();
        mirror = source.mirrored();
        double duration = TigrexBehavior.duration(action, sourceClip);
        ArrayList<Sample> samples = new ArrayList<>();
        for (CombatRigProfile.Window window : rig.windows(action)) {
            // Each window gives 25 rows from its start tick to its end, capped at the clip length.
            // For a window of 10 to 22 ticks, row 6 samples tick 13, which is 0.65 s.
            for (int row = 0; row <= 24; row++) {
                double start = TigrexStrikes.start(action, window);
                double end = Math.min(TigrexStrikes.end(action, window), duration * 20);
                double time = (start + (end - start) * row / 24) / 20;
                TigrexRig.Pose pose = TigrexEntity.RIG.sampleRuntime(sourceClip, time, false, mirror);
                float turn = TigrexBehavior.movesRoot(action) ? TigrexEntity.RIG.rootTurn(sourceClip, 0, time, mirror) : 0;
                Matrix4f[] world = TigrexEntity.RIG.entitySpace(TigrexEntity.RIG.matrices(pose),
                        rootBeforePreparation + turn, TigrexEntity.SCALE);
                Vector3f root = TigrexBehavior.movesRoot(action)
                        ? TigrexEntity.RIG.rootDelta(TigrexBehavior.travelSource(action, sourceClip), 0, time, false, mirror) : new Vector3f();
                new Matrix4f().rotateY((float) Math.toRadians(180 - rootBeforePreparation))
                        .scale(TigrexEntity.SCALE).transformDirection(root);
                Vec3 rootOffset = new Vec3(travelBeforePreparation.x + root.x, 0, travelBeforePreparation.z + root.z);
                // Volumes are posed with the accumulated root offset and the world matrices, which
                // turn by the preparation turn plus the action's own turn. All shapes the window
                // lists are kept.
                List<CombatVolume> mirroredShapes = TigrexCombatRig.pose(rootOffset, world)
                        .selected(rig, window.shapes(), region -> true);
                for (CombatVolume region : mirroredShapes) {
                    // Sample ticks are the preparation ticks plus the action time, scaled by the
                    // action's playback rate.
                    samples.add(new Sample(region, rootOffset, preparationRealTicks + time * 20 / TigrexBehavior.rate(action)));
                }
            }
        }
        CACHE.put(cacheKey, List.copyOf(samples));
        return CACHE.get(cacheKey);
    }

    /** Picks the orientation whose measured center best preserves the target distance. */
    public static float facing(TigrexEntity exact, LivingEntity target, TigrexEntity.Action action) {
        return facingAt(exact, target, action, exact.m_20182_(), exact.m_146908_());
    }

    /** The same distance-preserving choice from a given origin and current yaw. */
    static float facingAt(TigrexEntity exact, LivingEntity target, TigrexEntity.Action action, Vec3 position, float basis) {
        // bearing is the yaw that points straight at the target. The preparation actions are
        // mapped to the clip whose hit windows they lead into. A clip without windows simply faces
        // the target.
        Vec3 to = target.m_20182_().m_82546_(position);
        float bearing = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        String clip = switch (action) {
            case BITE_PREPARE -> "bite";
            case HEAVY_PREPARE -> "heavy_bite";
            case ROCK_PREPARE, ROCK_MR_PREPARE -> "rock";
            case ROAR_PREPARE -> "roar";
            case CHECK_PREPARE -> "check_bite";
            case SLAM_PREPARE, SLAM_LONG_PREPARE -> exact.enraged() ? "slam_angry" : "slam";
            default -> action.clip;
        };
        if (exact.combatRig().windows(clip).isEmpty()) return bearing;
        double range = position.m_82546_(target.m_20182_()).m_165924_();
        double bestScore = Double.POSITIVE_INFINITY;
        float best = bearing;
        // Each sample centre is turned so that it lies on the target bearing, giving a candidate
        // yaw. The score adds the error against the current range to the turn away from basis,
        // weighted by 0.015. So 10 degrees of turning costs as much as 0.15 blocks of range error.
        // Centres near the Tigrex's own origin are skipped, since their angle is meaningless.
        for (Sample region : measured(exact, clip, false)) {
            Vec3 center = region.volume().bounds().m_82399_();
            if (center.m_165925_() < .01) continue;
            float yaw = bearing - (float) Math.toDegrees(Math.atan2(-center.f_82479_, center.f_82481_));
            double score = Math.abs(center.m_165924_() - range) + Math.abs(Mth.m_14177_(yaw - basis)) * .015;
            if (score < bestScore) {
                bestScore = score;
                best = yaw;
            }
        }
        return best;
    }

    private TigrexReach() {
    }
}
