/*
 * Overrides a player model's pose for entities whose Actions state is action 1, reading joint
 * positions from SharpenMotion by progress and easing parts toward them. apply places the body,
 * head and limbs from joint pairs, then has each overlay part copy its base part. Mounted entities
 * get only their arms moved, offset to the seated body. MODIFIED records which models apply has
 * touched, so reset acts only on those. wrist reads back the arm end that placement produced.
 */
package dev.mhr.equipment.client;

import dev.mhr.equipment.SharpenMotion;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SharpenPose {
    /**
     * Weak keys let discarded models drop out of the set.
     */
    private static final Set<PlayerModel<?>> MODIFIED = Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean active(LivingEntity entity) {
        Actions.State state = Actions.get(entity);
        return state != null && state.action() == 1;
    }

    private static List<ModelPart> parts(PlayerModel<?> model) {
        return List.of(model.f_102810_, model.f_102808_, model.f_102809_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_, model.f_103378_, model.f_103375_, model.f_103374_, model.f_103377_, model.f_103376_);
    }

    public static void reset(PlayerModel<?> model) {
        // remove returns false for models apply never touched, so their parts stay as they are. A
        // second reset on the same model does nothing until apply adds it again.
        if (MODIFIED.remove(model)) for (ModelPart part : parts(model)) part.m_233569_();
    }

    public static void apply(PlayerModel<?> model, LivingEntity entity, float partial) {
        Actions.State state = Actions.get(entity);
        if (state == null || state.action() != 1) return;
        MODIFIED.add(model);
        float t = state.progress(partial);
        // Fade in over the first 8% and out over the last 7% of the action
        float blend = Math.min(1, Math.min(t / 0.08F, (1 - t) / 0.07F));
        // Example blends: t = 0.04 gives min(0.5, 13.7) = 0.5, t = 0.5 caps at 1, and t = 0.965
        // gives 0.035/0.07 = 0.5.
        if (entity.m_20159_()) {
            mounted(model, t, blend);
            return;
        }
        // SharpenMotion positions are in block units; place multiplies them by 16 to match part
        // pivots.
        place(model.f_102810_, SharpenMotion.position(t, "body"), SharpenMotion.rotation(t, "body"), blend);
        place(model.f_102808_, SharpenMotion.position(t, "head"), SharpenMotion.rotation(t, "head"), blend);
        // Arms are measured against a rest length of 0.75 and legs against 0.70.
        limb(model.f_102811_, t, "rightShoulder", "rightWrist", 0.75F, blend);
        limb(model.f_102812_, t, "leftShoulder", "leftWrist", 0.75F, blend);
        limb(model.f_102813_, t, "rightHip", "rightAnkle", 0.70F, blend);
        limb(model.f_102814_, t, "leftHip", "leftAnkle", 0.70F, blend);
        // Overlay parts copy their base parts only after every base part is placed, so they pick
        // up the new pose.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    private static void mounted(PlayerModel<?> model, float t, float blend) {
        // Shift the animated arm positions so they stay attached to the seated body
        Vector3f delta = new Vector3f(model.f_102810_.f_104200_ / 16, model.f_102810_.f_104201_ / 16, model.f_102810_.f_104202_ / 16).sub(SharpenMotion.position(t, "body"));
        mountedArm(model.f_102811_, t, "rightShoulder", "rightWrist", delta, blend);
        mountedArm(model.f_102812_, t, "leftShoulder", "leftWrist", delta, blend);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }

    private static void mountedArm(ModelPart part, float t, String start, String end, Vector3f delta, float blend) {
        Vector3f a = SharpenMotion.position(t, start).add(delta);
        Vector3f d = SharpenMotion.position(t, end).add(delta).sub(a);
        float dist = d.length();
        place(part, a, new Quaternionf().rotationTo(new Vector3f(0, 1, 0), d.normalize()), blend);
        // Mounted arms also measure their stretch against 0.75.
        part.f_233554_ = 1 + (dist / 0.75F - 1) * blend;
    }

    private static void limb(ModelPart part, float t, String start, String end, float length, float blend) {
        Vector3f a = SharpenMotion.position(t, start);
        Vector3f d = SharpenMotion.position(t, end).sub(a);
        // dist is taken before d.normalize(), which changes d in place. Reversing the two steps
        // would make every stretch 1/length.
        float dist = d.length();
        // rotationTo turns the part's +Y axis onto the direction from start to end.
        Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), d.normalize());
        place(part, a, q, blend);
        // Example: joints 0.6 apart on an arm (length 0.75) give a ratio of 0.8; with blend 0.5
        // the factor is 1 + (−0.2)(0.5) = 0.9.
        part.f_233554_ = 1 + (dist / length - 1) * blend;
    }

    private static void place(ModelPart part, Vector3f pos, Quaternionf q, float blend) {
        // Pivots move linearly: blend 0 leaves them where they are, and blend 1 puts them exactly
        // at pos·16.
        part.f_104200_ += (pos.x * 16 - part.f_104200_) * blend;
        part.f_104201_ += (pos.y * 16 - part.f_104201_) * blend;
        part.f_104202_ += (pos.z * 16 - part.f_104202_) * blend;
        // Blend the rotation as quaternions, then convert back to the part's ZYX Euler angles
        Matrix3f rotation = new Matrix3f().set(new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_).slerp(q, blend));
        // The angles are read back for the Rz·Ry·Rx order that rotationZYX builds. m02 holds −sin
        // of the Y angle, and the clamp keeps rounding just outside [−1, 1] from making asin
        // return NaN.
        part.f_104204_ = (float) Math.asin(Math.max(-1, Math.min(1, -rotation.m02())));
        part.f_104203_ = (float) Math.atan2(rotation.m12(), rotation.m22());
        part.f_104205_ = (float) Math.atan2(rotation.m01(), rotation.m00());
    }

    public static Vector3f wrist(ModelPart arm) {
        // Rotates (0, 0.75·stretch, 0) by the arm's angles and adds the pivot in blocks. After a
        // placement with blend 1 this equals shoulder + direction·dist, the animated wrist.
        return new Quaternionf().rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).transform(new Vector3f(0, 0.75F * arm.f_233554_, 0)).add(arm.f_104200_ / 16, arm.f_104201_ / 16, arm.f_104202_ / 16);
    }

}
