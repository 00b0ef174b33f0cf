/*
 * Predicts where an Arzuros move sequence will put its combat volumes. It replays each phase's
 * root motion and samples the rig's hit windows, then uses those volumes to choose a facing, a
 * preferred range and a spacing step toward or away from a target. reach does the simulation and
 * also backs preferredRange and contactFacing. spacing builds on preferredRange, while facing and
 * ready build on contactFacing. The REACH cache is static and shared by every bear; it is keyed by
 * the move list's text plus the enraged flag, and it is emptied whenever a bear's combatRig is a
 * different instance from the one last seen.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ArzurosAttackPlan {
    /**
     * hip_prepare is left out, so its root turn is not counted as a change in heading.
     */
    static boolean ownsYaw(String key) { return ArzurosAssets.ownsRootYaw(key) && !key.equals("hip_prepare"); }

    /**
     * These attacks keep only 35% of their clip root motion, so 2 blocks of clip travel becomes
     * 0.7.
     */
    static float rootScale(String key) {
        return Set.of("swipe", "combo_1", "combo_2", "combo_3", "combo_4", "hug",
                "slam", "hip_attack", "hip_long", "grab").contains(key) ? .35f : 1f;
    }

    // Reach volumes per move sequence, invalidated whenever the combat rig changes.
    private static final Map<String, List<CombatVolume>> REACH = new HashMap<>();
    /**
     * Compared by identity. Bears that alternate between different rig instances keep clearing the
     * cache.
     */
    private static CombatRigProfile cachedProfile;

    /**
     * Maps a prepare phase to the attack it leads into, and passes any other phase through
     * unchanged.
     */
    static String attack(String phase) {
        return switch (phase) {
            case "swipe_prepare" -> "swipe";
            case "combo_prepare" -> "combo_1";
            case "charge_prepare" -> "charge";
            case "slam_prepare" -> "slam";
            case "hip_prepare" -> "hip_attack";
            case "hug_prepare" -> "hug";
            case "grab_prepare" -> "grab";
            default -> phase;
        };
    }

    private static List<CombatVolume> reach(ArzurosEntity bear, String phase) {
        return reach(bear, ArzurosMoves.bound(bear, phase), 0f);
    }

    private static List<CombatVolume> reach(ArzurosEntity bear, List<ArzurosMoves.Bound> moves, float start) {
        if (cachedProfile != bear.combatRig()) {
            cachedProfile = bear.combatRig();
            REACH.clear();
        }
        // Only sequences simulated from tick 0 are cached. Any other start point is recomputed on
        // every call.
        boolean cacheable = start == 0f;
        // The enraged flag is part of the key because it changes playback speed and so travel. The
        // key relies on Bound's toString.
        String move = moves.toString() + ':' + bear.enraged();
        var cached = cacheable ? REACH.get(move) : null;
        if (!cacheable || cached == null) {
            var result = new ArrayList<CombatVolume>();
            Vec3 cursor = Vec3.f_82478_;
            float yaw = 0f;
            for (var bound : moves) {
                String key = bound.key();
                var action = bound.motion();
                // Enraged playback runs at 1.12 ticks per step, except for stand_ phases.
                float speed = bear.enraged() && !key.startsWith("stand_") ? 1.12f : 1f;
                float facing = ArzurosAssets.rootYaw(action, start);
                // world is the heading used for root travel: the yaw carried over from earlier
                // phases plus whatever turn the clip had already made before start.
                float world = yaw + (ownsYaw(key) ? Mth.m_14177_(facing - ArzurosAssets.rootYaw(action, 0f)) : 0f);
                for (var window : bear.combatRig().windows(key)) {
                    // Takes 25 evenly spaced samples from first to last. The window end is
                    // excluded through nextDown, and a window entirely before start or past the
                    // clip is skipped. A window from 10 to 20 in a 30-tick clip gives samples 10,
                    // about 10.42, and so on, up to just under 20.
                    for (int i = 0; i <= 24; i++) {
                        float last = Math.min(action.ticks(), Math.nextDown(window.end()));
                        float first = Math.max(start, window.start());
                        if (first >= last) continue;
                        float time = Mth.m_14179_(i / 24f, first, last);
                        var pose = ArzurosAssets.sample(action, time);
                        // The clip's turn since start is subtracted, so the sampled volumes rotate
                        // with the body as it turns.
                        float delta = ownsYaw(key) ? Mth.m_14177_(ArzurosAssets.rootYaw(action, time) - facing) : 0f;
                        float sampleYaw = yaw - delta;
                        // Lifts the pose by its grounding offset, turns it to 180 - sampleYaw, and
                        // scales model units into blocks.
                        var transform = new Matrix4f()
                                .translation(0f, ArzurosGrounding.offset(key, pose), 0f)
                                .rotateY((float) Math.toRadians(180f - sampleYaw))
                                .scale(ArzurosAssets.MODEL_TO_BLOCKS);
                        // Places the sample at cursor plus the root travel from start to this
                        // tick, turned into the world heading.
                        var position = cursor.m_82549_(travel(action, time, speed)
                                .m_82546_(travel(action, start, speed))
                                .m_82524_((float) Math.toRadians(-world)));
                        result.addAll(new CombatRigPose(position, transform, pose.solve())
                                .selected(bear.combatRig(), window.shapes(), bear::combatPartEnabled));
                    }
                }
                // Stop at the first phase that produces hit volumes.
                if (!result.isEmpty()) break;
                // With no hits in this phase, the full phase's travel and turn are carried into
                // the next phase, which is then read from tick 0.
                float phaseAge = action.ticks();
                cursor = cursor.m_82549_(travel(action, phaseAge, speed)
                        .m_82546_(travel(action, start, speed))
                        .m_82524_((float) Math.toRadians(-world)));
                if (ownsYaw(key)) yaw -= Mth.m_14177_(ArzurosAssets.rootYaw(action, phaseAge) - facing);
                start = 0f;
            }
            // If no phase produces hits, the empty list is returned, and it is cached too when
            // start is 0.
            var frozen = List.copyOf(result);
            if (cacheable) REACH.put(move, frozen);
            return frozen;
        }
        return cached;
    }

    static Vec3 travel(String key, float times, float speed) { return travel(ArzurosAssets.get(key), times, speed); }

    /**
     * Adds up root motion in steps of speed ticks, up to the smaller of times and the clip length.
     * Vertical motion is dropped and x and z are negated. A larger speed covers the same clip time
     * in fewer, longer steps.
     */
    static Vec3 travel(ArzurosAssets.Action action, float times, float speed) {
        String key = action.key();
        Vec3 result = Vec3.f_82478_;
        double distance = 0.0;
        for (float time = 0f; time < times; time += speed) {
            float ceiling = Math.min(times, action.ticks());
            if (time >= ceiling) break;
            var fixed = action.clip().rootDelta(time, Math.min(ceiling, time + speed));
            var displacement = new Vec3(-fixed.x, 0.0, -fixed.z)
                    .m_82490_(ArzurosAssets.MODEL_TO_BLOCKS * rootScale(key));
            // Per-step displacement is capped; a charge also stops after 12 blocks in total.
            double allowed = key.equals("charge") ? Math.min(.65, Math.max(0.0, 12.0 - distance)) : .65;
            // For a charge moving 0.65 per step, the total reaches 12 after about 18.5 steps, and
            // every later step is cut to zero.
            if (displacement.m_82553_() > allowed) displacement = displacement.m_82541_().m_82490_(allowed);
            result = result.m_82549_(displacement);
            distance += displacement.m_82553_();
        }
        return result;
    }

    /**
     * Ready means contactFacing found a heading at which some hit volume meets the target.
     */
    static boolean ready(ArzurosEntity bear, LivingEntity target, String phase) {
        return Float.isFinite(contactFacing(bear, target, phase));
    }

    static float facing(ArzurosEntity bear, LivingEntity target, String phase) {
        float exact = contactFacing(bear, target, phase);
        // When no contact heading exists, falls back to facing the target directly.
        return Float.isFinite(exact) ? exact : bear.behavior.targetYaw(target);
    }

    static float facing(ArzurosEntity bear, LivingEntity target, List<ArzurosMoves.Bound> moves, float start) {
        // The hitting phase is the first move whose rig has windows, or the empty string when no
        // move has any.
        String key = moves.stream().map(ArzurosMoves.Bound::key)
                .filter(candidate -> !bear.combatRig().windows(candidate).isEmpty())
                .findFirst().orElse("");
        float delta = 0f;
        float time = start;
        for (var move : moves) {
            if (!bear.combatRig().windows(move.key()).isEmpty()) break;
            // Totals the turn of every phase before the hitting one: the first phase from start to
            // its end, later ones from tick 0.
            if (ownsYaw(move.key()))
                delta -= Mth.m_14177_(ArzurosAssets.rootYaw(move.motion(), move.motion().ticks())
                        - ArzurosAssets.rootYaw(move.motion(), time));
            time = 0f;
        }
        return contactFacing(bear, target, reach(bear, moves, start), key, delta);
    }

    /**
     * Returns a horizontal step along the line to the target. It is positive when too far and
     * negative when too close. It is zero when the two nearly coincide, when no range can be
     * found, or when the distance is within 0.2 of the desired range.
     */
    static Vec3 spacing(ArzurosEntity bear, LivingEntity target, List<ArzurosMoves.Bound> moves, float start) {
        var horizontal = target.m_20182_().m_82546_(bear.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        double distance = horizontal.m_82553_();
        if (distance < .001) return Vec3.f_82478_;
        double desired = preferredRange(bear, target, moves, start);
        if (!Double.isFinite(desired)) return Vec3.f_82478_;
        double error = distance - desired;
        if (Math.abs(error) < .2) return Vec3.f_82478_;
        // For a stationary target, the step limit is min(f_22279_ attribute, 0.16). At distance 5
        // with a desired range of 3, the result is a step of 0.16 toward the target.
        double limit = Math.min(bear.m_21133_(Attributes.f_22279_),
                Math.min(.3, Math.max(.16, closingSpeed(bear, target) + .06)));
        double step = Mth.m_14008_(error, -limit, limit);
        return horizontal.m_82490_(step / distance);
    }

    static double preferredRange(ArzurosEntity bear, LivingEntity target, String phase) {
        return preferredRange(bear, target, ArzurosMoves.bound(bear, phase), 0f);
    }

    /**
     * Only volumes that overlap the target's vertical span count. Each is scored by how far out
     * its mid-height contact lies, less 0.3 times its vertical miss. The best contact's range less
     * 0.25, but never below 1, is returned; a range of 3.2 gives 2.95 and 1.1 gives 1.0. The
     * result is NaN when no volume overlaps.
     */
    private static double preferredRange(ArzurosEntity bear, LivingEntity target,
            List<ArzurosMoves.Bound> moves, float start) {
        double best = Double.NEGATIVE_INFINITY;
        double result = Double.NaN;
        for (var shape : reach(bear, moves, start)) {
            AABB box = shape.bounds();
            double body = target.m_20186_() - bear.m_20186_();
            if (!(box.f_82292_ < body) && !(box.f_82289_ > body + target.m_20206_())) {
                var target_ = contactPoint(shape, body + target.m_20206_() / 2f);
                double range = target_.m_165924_();
                double score = range - Math.abs(target_.f_82480_ - body - target.m_20206_() / 2f) * .3;
                if (score > best) {
                    best = score;
                    result = Math.max(1.0, range - .25);
                }
            }
        }
        return result;
    }

    /**
     * Projects the target's move since its stored previous coordinates onto the bear-to-target
     * direction. Only movement toward the bear counts, and movement away yields 0.
     */
    static double closingSpeed(ArzurosEntity bear, LivingEntity target) {
        var direction = target.m_20182_().m_82546_(bear.m_20182_())
                .m_82542_(1.0, 0.0, 1.0).m_82541_();
        var velocity = target.m_20182_().m_82546_(new Vec3(target.f_19854_, target.f_19855_, target.f_19856_));
        return Math.max(0.0, -velocity.m_82526_(direction));
    }

    /**
     * Builds a unit box scaled to the target's width and height and centered on delta. The whole
     * placed box is then rotated about the bear's origin by yaw, because the rotation is applied
     * after the translation.
     */
    private static CombatVolume targetVolume(LivingEntity target, Vec3 delta, float yaw) {
        float width = target.m_20205_();
        return new CombatVolume(-1, Vec3.f_82478_, new Matrix4f().rotationY((float) Math.toRadians(yaw))
                .translate((float) delta.f_82479_ - width / 2f, (float) delta.f_82480_, (float) delta.f_82481_ - width / 2f)
                .scale(width, target.m_20206_(), width));
    }

    /**
     * Finds the point on the volume's surface nearest to its own center column at the given
     * height.
     */
    private static Vec3 contactPoint(CombatVolume volume, double height) {
        Vec3 center = volume.bounds().m_82399_();
        return volume.surfaceNear(new Vec3(center.f_82479_, height, center.f_82481_));
    }

    private static float contactFacing(ArzurosEntity bear, LivingEntity target, String phase) {
        var moves = ArzurosMoves.bound(bear, phase);
        return facing(bear, target, moves, 0f);
    }

    private static float contactFacing(ArzurosEntity bear, LivingEntity target,
            List<CombatVolume> reach, String key, float delta) {
        if (target == null) return Float.NaN;
        var target_ = target.m_20182_().m_82546_(bear.m_20182_());
        float yaw = bear.m_146908_();
        double distance = target_.m_165924_();
        float direct = bear.behavior.targetYaw(target);
        float best = Float.NaN;
        float score = Float.POSITIVE_INFINITY;
        // turn_attack and hip_ keys are not aimed: they only test the current yaw, and hip_ keys
        // also need the target to be behind the bear.
        if (key.equals("turn_attack")) {
            var victim = targetVolume(target, target_, yaw);
            return reach.stream().anyMatch(shape -> shape.intersects(victim)) ? yaw : Float.NaN;
        }
        if (key.startsWith("hip_")) {
            if (!ArzurosMoves.rearTarget(bear, target)) return Float.NaN;
            var victim = targetVolume(target, target_, yaw);
            return reach.stream().anyMatch(shape -> shape.intersects(victim)) ? yaw : Float.NaN;
        }
        // Pick the yaw whose hit volume lands on the target with the lowest cost.
        for (var shape : reach) {
            AABB box = shape.bounds();
            // A volume is used only if it overlaps the target's vertical span and its contact
            // distance is within half the box diagonal plus the target width of the target's
            // distance.
            if (!(box.f_82292_ < target_.f_82480_) && !(box.f_82289_ > target_.f_82480_ + target.m_20206_())) {
                var contact = contactPoint(shape, target_.f_82480_ + target.m_20206_() / 2f);
                double half = Math.hypot(box.m_82362_(), box.m_82385_()) / 2.0 + target.m_20205_();
                if (Math.abs(contact.m_165924_() - distance) > half) continue;
                // heading is the yaw that would swing this contact onto the line to the target. A
                // heading that, together with the turn still to come, ends more than 65 degrees
                // off the target is rejected.
                float heading = direct - (float) Math.toDegrees(Math.atan2(-contact.f_82479_, contact.f_82481_));
                float face = key.startsWith("hip_") ? direct + 180f : direct;
                if (!key.equals("turn_attack") && Math.abs(Mth.m_14177_(heading + delta - face)) > 65f) continue;
                // For example, a range miss of 0.5 costs 0.05, a height miss of 0.2 costs 0.2, 10
                // degrees off the target costs 0.3, and a 30-degree turn from the current yaw
                // costs 0.03, for 0.58 in all.
                float candidate = (float) Math.abs(contact.m_165924_() - distance) * .1f
                        + (float) Math.abs(contact.f_82480_ - target_.f_82480_ - target.m_20206_() / 2f)
                        + Math.abs(Mth.m_14177_(heading + delta - face)) * .03f
                        + Math.abs(Mth.m_14177_(heading - yaw)) * .001f;
                // A cheaper candidate wins only if the volume really meets the target box placed
                // at that heading.
                if (candidate < score && shape.intersects(targetVolume(target, target_, heading))) {
                    score = candidate;
                    best = heading;
                }
            }
        }
        // NaN when no volume qualifies, which callers read as not ready.
        return best;
    }

    private ArzurosAttackPlan() {}
}
