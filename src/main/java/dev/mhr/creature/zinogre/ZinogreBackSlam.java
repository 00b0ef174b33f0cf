/*
 * Steers a back slam toward its target by predicting where the animation's own root motion would
 * land. prepare clears state and records the ground height before the leap. launch simulates the
 * slam and hold phases tick by tick to find the landing point and sets the capped correction. step
 * then adds a smoothstep-weighted share of that correction to each native movement step. clear
 * resets everything, so step passes native motion through unchanged.
 */
package dev.mhr.creature.zinogre;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ZinogreBackSlam {
    // Horizontal correction spread over the slam so it lands near the target, capped in length.
    private double groundY; private Vec3 correction = Vec3.f_82478_; private float duration; private float elapsed;
    void prepare(ZinogreEntity host) { clear(); groundY = host.m_20186_(); }
    void launch(ZinogreEntity host) {
        LivingEntity target = host.m_5448_();
        // On this early return, launch keeps whatever state prepare left, normally cleared, so
        // step adds no correction.
        if (!host.validTarget(target) || !host.m_21574_().m_148306_(target)) { return; }
        Matrix4f world = new Matrix4f(host.modelToEntity(0)); Vec3 travel = Vec3.f_82478_;
        // The height above the recorded ground feeds predictedTicks for the hold phase and is
        // updated by each step's vertical delta.
        float elevation = (float) Math.max(0, host.m_20186_() - groundY); duration = 0; elapsed = 0;
        for (String phase : new String[]{"back_slam", "back_slam_hold"}) {
            String motion = ZinogrePoses.variant(phase, host.actionBlend(), host.motionPowered());
            float end = phase.equals("back_slam_hold") ? ZinogreMoves.predictedTicks(motion, elevation) : ZinogreAssets.get(motion).ticks();
            // Advances in whole ticks with a shorter final step, so an end of 5.5 gives spans 0–1
            // through 5–5.5. The frame is rotated after each step so later root motion follows the
            // turn.
            for (float from = 0; from < end; from++) { float to = Math.min(end, from + 1);
                travel = travel.m_82549_(ZinogreMoves.rootStep(phase, from, to, world, host.actionBlend(), host.motionPowered(), false));
                elevation = Math.max(0, elevation + ZinogrePoses.verticalDelta(motion, from, to));
                world.rotateY((float) Math.toRadians(-ZinogrePoses.turnDelta(phase, from, to, host.actionBlend(), host.motionPowered(), false))); }
            duration += end;
        }
        // Adds the first half tick of the end motion. Spine_00 is then placed in the resulting
        // frame to estimate where the back lands.
        travel = travel.m_82549_(ZinogreMoves.rootStep("back_slam_end", 0, .5F, world, host.actionBlend(), host.motionPowered(), false));
        world.rotateY((float) Math.toRadians(-ZinogrePoses.turnDelta("back_slam_end", 0, .5F, host.actionBlend(), host.motionPowered(), false)));
        Vector3f back = ZinogrePoses.sample("back_slam_end", .5F, host.actionBlend(), host.motionPowered()).solve().position("Spine_00"); world.transformPosition(back);
        // The correction is the target minus the predicted landing point, with Y zeroed.
        correction = target.m_20182_().m_82546_(host.m_20182_().m_82549_(travel).m_82520_(back.x, 0, back.z)).m_82542_(1, 0, 1);
        // With a WORLD_RATIO of 1 the cap is 8 blocks, so a 10-block offset shrinks to 8 in the
        // same direction.
        double limit = 8.0F * ZinogreAssets.WORLD_RATIO; if (correction.m_82553_() > limit) correction = correction.m_82541_().m_82490_(limit);
    }
    /**
     * Adds the weight gained over this delta times the correction. The shares sum to the full
     * correction once elapsed reaches duration, and later calls add nothing because the weight
     * clamps at 1.
     */
    Vec3 step(Vec3 nativeStep, float delta) { if (duration <= 0) return nativeStep; float before = weight(elapsed / duration); elapsed += delta; return nativeStep.m_82549_(correction.m_82490_(weight(elapsed / duration) - before)); }
    /**
     * Smoothstep curve: 0 at the start, 0.5 halfway and 1 at the end, with zero slope at both
     * ends.
     */
    private static float weight(float progress) { float t = Mth.m_14036_(progress, 0, 1); return t * t * (3 - 2 * t); }
    void clear() { correction = Vec3.f_82478_; duration = 0; elapsed = 0; }
}
