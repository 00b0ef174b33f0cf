/*
 * Moves an Arzuros sideways, backward or forward in a short step while it is not being ridden,
 * choosing the step and the attack that should follow it. choose scores eight candidate headings,
 * clearRoute checks each one along the clip's root motion, begin starts the chosen move, and tick
 * advances it each tick until it ends. choose stores a plan: the choice, the attack intent and the
 * target UUID. begin keeps that plan only when it receives the same choice, and tick passes it to
 * the behaviour once the step finishes. previousDirection survives clear() so that the next choose
 * can penalise stepping the same way again.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.entity.ai.MonsterActionRuntime;
import dev.mhr.hunting.RideEvadeMotion;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ArzurosReposition {
    /**
     * Step length passed to every RideEvadeMotion curve, both for previews and for the live move.
     */
    static final double DISTANCE = 3.6;

    private final ArzurosEntity host;
    private final RideEvadeMotion motion = new RideEvadeMotion();
    /**
     * Stays NaN until the first successful begin, so choose adds no repeat penalty before then.
     */
    private float previousDirection = Float.NaN;
    private String attackIntent;
    private UUID intendedTarget;
    private RideEvadeMotion.Choice plannedChoice;

    ArzurosReposition(ArzurosEntity host) { this.host = host; }
    void clear() {
        motion.clear();
        attackIntent = null;
        intendedTarget = null;
        plannedChoice = null;
    }
    /**
     * Active only while rideState is 0 and the running action is the one the live motion was begun
     * with.
     */
    boolean active() { return host.rideState() == 0 && motion.matches(host.action()); }

    /**
     * Builds a fresh, throwaway curve, so previews never touch the live motion.
     */
    private RideEvadeMotion curve(RideEvadeMotion.Choice choice) {
        ArzurosAssets.Action clip = ArzurosAssets.get(choice.action());
        RideEvadeMotion result = new RideEvadeMotion();
        result.begin(choice, clip.ticks(), DISTANCE, clip.clip()::rootDelta);
        return result;
    }
    private static Vec3 vector(Vector3f value) { return new Vec3(value.x, 0.0, value.z); }
    /**
     * Walks the preview curve tick by tick and checks the pose and footing at each accumulated
     * offset. Example: ticks 10.5 gives i from 0 to 11, and the last age is clamped to 10.5, so
     * the end pose is checked too.
     */
    boolean clearRoute(RideEvadeMotion.Choice choice) {
        ArzurosAssets.Action clip = ArzurosAssets.get(choice.action());
        RideEvadeMotion preview = curve(choice);
        Vec3 offset = Vec3.f_82478_;
        for (int i = 0; i <= Math.ceil(clip.ticks()); i++) {
            float age = Math.min(i, clip.ticks());
            offset = offset.m_82549_(vector(preview.advance(choice.action(), age)));
            if (!clearAt(clip, age, choice.heading(), offset)) return false;
        }
        return true;
    }
    private boolean clearAt(ArzurosAssets.Action clip, float age, float yaw, Vec3 offset) {
        Vec3 at = host.m_20182_().m_82549_(offset);
        Level level = host.m_9236_();
        AABB box = host.m_20191_().m_82383_(offset).m_82406_(0.02);
        if (!level.m_46805_(BlockPos.m_274446_(at)) || !level.m_6857_().m_61935_(box)
                || level.m_186434_(host, box).iterator().hasNext()) return false;
        // Five probes, the centre and four corners at 0.38 of the width, each cast a 0.65-block
        // ray downward from 0.3 above. Any probe that fails to hit a block collider rejects the
        // spot.
        double radius = host.m_20205_() * 0.38;
        for (double[] probe : new double[][] {
                {0, 0}, {-radius, -radius}, {-radius, radius}, {radius, -radius}, {radius, radius}}) {
            double x = probe[0];
            double z = probe[1];
            Vec3 start = at.m_82520_(x, 0.3, z);
            BlockHitResult hit = level.m_45547_(new ClipContext(start, start.m_82520_(0, -0.65, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host));
            if (hit.m_6662_() != HitResult.Type.BLOCK
                    || !level.m_6425_(hit.m_82425_().m_7494_()).m_76178_()) return false;
        }
        // Poses the clip at this age, with grounding, yaw and model scale, to test the head, body
        // and rear hurt shapes against terrain.
        SkeletonPose sampled = ArzurosAssets.sample(clip, age);
        Matrix4f transform = new Matrix4f()
                .translation(0, ArzurosGrounding.offset(clip.key(), sampled), 0)
                .rotateY((float) Math.toRadians(180.0F - yaw))
                .scale(ArzurosAssets.MODEL_TO_BLOCKS);
        List<String> ids = host.combatRig().shapes().stream()
                .filter(s -> s.role() == CombatRigProfile.Role.HURT)
                .filter(s -> Set.of("head", "body", "rear").contains(s.part())).map(CombatRigProfile.Shape::id).toList();
        for (CombatVolume volume : new CombatRigPose(at, transform, sampled.solve())
                .selected(host.combatRig(), ids, host::combatPartEnabled)) {
            AABB b = volume.bounds();
            // Only the part of a volume above feet height plus 0.6 is tested, so low shapes
            // resting over steps or the ground do not block the route.
            if (b.f_82292_ > at.f_82480_ + 0.6 && level.m_186434_(host,
                    new AABB(b.f_82288_, Math.max(b.f_82289_, at.f_82480_ + 0.6), b.f_82290_,
                            b.f_82291_, b.f_82292_, b.f_82293_).m_82406_(0.02)).iterator().hasNext()) return false;
        }
        return true;
    }
    /**
     * The target's horizontal movement since its previous position is scaled by 12 and capped at
     * length 1.8 to predict where it will be. Candidates are rejected when their route is blocked,
     * when the end box touches the target, when the target lies more than 105 degrees off the new
     * heading without rear pressure, or when the attack's preferred range is not finite. The
     * lowest score wins and may be null.
     */
    RideEvadeMotion.Choice choose(LivingEntity target) {
        Vec3 velocity = target.m_20182_().m_82546_(new Vec3(target.f_19854_, target.f_19855_, target.f_19856_))
                .m_82542_(1, 0, 1).m_82490_(12);
        if (velocity.m_82553_() > 1.8) velocity = velocity.m_82541_().m_82490_(1.8);
        Vec3 predicted = target.m_20182_().m_82549_(velocity);
        boolean rearPressure = ArzurosMoves.rearTarget(host, target);
        RideEvadeMotion.Choice best = null;
        String bestAttack = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            float desired = host.m_146908_() + i * 45;
            RideEvadeMotion.Choice choice = RideEvadeMotion.choose(host.m_146908_(), desired, 1.0F, 0.0F);
            if (!clearRoute(choice)) continue;
            RideEvadeMotion preview = curve(choice);
            Vec3 offset = Vec3.f_82478_;
            for (int j = 1; j <= Math.ceil(ArzurosAssets.get(choice.action()).ticks()); j++) {
                offset = offset.m_82549_(vector(preview.advance(choice.action(), j)));
            }
            Vec3 end = host.m_20182_().m_82549_(offset);
            if (host.m_20191_().m_82383_(offset).m_82400_(0.15).m_82381_(target.m_20191_())) continue;
            double gap = end.m_82546_(predicted).m_165924_();
            float bearing = (float) Math.toDegrees(Math.atan2(end.f_82479_ - predicted.f_82479_,
                    predicted.f_82481_ - end.f_82481_));
            float relative = Mth.m_14177_(bearing - choice.heading());
            if (!rearPressure && Math.abs(relative) > 105.0F) continue;
            boolean upright = ArzurosAssets.upright(clipFor(choice), true);
            String attack = host.behavior.spacingAttack(gap, relative, upright);
            double desiredGap = attack.equals("charge_prepare") ? 8.0 : ArzurosAttackPlan.preferredRange(host, target, attack);
            if (!Double.isFinite(desiredGap)) continue;
            // Example: gap 6, desired 8, relative 20 degrees and a non-hip attack scores 2 + 0.08
            // = 2.08. Hip attacks weigh angle four times less.
            double score = Math.abs(gap - desiredGap)
                    + Math.abs(relative) * (attack.equals("hip_prepare") ? 0.001 : 0.004);
            // Adds 0.35 when the heading is within 30 degrees of the last travel direction, which
            // discourages repeating the same step.
            if (Float.isFinite(previousDirection)
                    && Math.abs(Mth.m_14177_(desired - previousDirection)) < 30.0F) {
                score += 0.35;
            }
            if (score < bestScore) {
                bestScore = score;
                best = choice;
                bestAttack = attack;
            }
        }
        plannedChoice = best;
        attackIntent = bestAttack;
        intendedTarget = target.m_20148_();
        return best;
    }
    private static ArzurosAssets.Action clipFor(RideEvadeMotion.Choice choice) {
        return ArzurosAssets.get(choice.action());
    }
    boolean begin(RideEvadeMotion.Choice choice) {
        if (choice == null || !clearRoute(choice)) return false;
        // A choice other than the planned one drops the attack intent and falls back to the
        // current target, if that target is valid.
        if (!choice.equals(plannedChoice)) {
            LivingEntity target = host.m_5448_();
            intendedTarget = host.validAttackTarget(target) ? target.m_20148_() : null;
            attackIntent = null;
        }
        ArzurosAssets.Action clip = ArzurosAssets.get(choice.action());
        if (!host.beginMove(List.of(new ArzurosMoves.Bound(choice.action(),
                ArzurosAssets.defaultVariant(choice.action()))), MonsterActionRuntime.Origin.NATURAL)) return false;
        motion.begin(choice, clip.ticks(), DISTANCE, clip.clip()::rootDelta);
        host.face(choice.heading());
        // Records the world direction of travel, not the facing: a left evade moves 90 degrees off
        // the heading, and a back evade moves 180 degrees off it.
        previousDirection = choice.heading() + switch (choice.action()) {
            case "ride_evade_left" -> 90;
            case "ride_evade_right" -> -90;
            case "ride_evade_back" -> 180;
            default -> 0;
        };
        return true;
    }
    void tick() {
        // Age is clamped to the action duration, and the move covers the span from one tick
        // earlier, never below zero, to now.
        float age = Math.min(host.actionAge(0.0F), host.actionDuration());
        Vec3 step = vector(motion.advance(host.action(), age));
        host.face(motion.heading());
        // If the host refuses the move, the step is abandoned without running any follow-up.
        if (!host.moveAction(step, Math.max(0.0F, age - 1.0F), age, host.m_146908_())) {
            clear();
            return;
        }
        host.m_20256_(Vec3.f_82478_);
        if (motion.finished(age)) {
            // Intent and target are read before clear() nulls them. An idle pose is started only
            // when no follow-up attack begins.
            String intent = attackIntent;
            UUID target = intendedTarget;
            clear();
            host.actions.cancel();
            host.behavior.repositioned();
            if (!host.behavior.attackAfterStep(intent, target)) {
                host.startAction(host.uprightPose() ? "upright_idle" : "idle");
            }
        }
    }
}
