/*
 * Poses a humanoid player model for rider, carving, knockdown and roar-stun reactions. Rider and
 * carving poses are handed to their own classes. Knockdown and stun poses are built here from the
 * elapsed effect time, eased in and out. Each part is rotated around a shared torso rotation and
 * converted to Euler angles. The whole model is then shifted so its lowest box corner meets the
 * ground line. Non-players, spectators and players flagged by equipmentOccupied are left
 * unchanged.
 */
package dev.mhr.client;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.animation.ModelAngles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PlayerReactions {
    /**
     * Clamped smoothstep: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    public static void apply(HumanoidModel<?> m, LivingEntity entity) {
        if (!(entity instanceof Player) || entity.m_5833_()) return;
        if (RiderPose.active(entity)) {
            RiderPose.apply(m, entity);
            return;
        }
        boolean knocked = entity.m_21023_(Mhr.KNOCKDOWN.get());
        // Carving applies only while neither knockdown nor roar stun is active.
        boolean carving = !knocked
            && !entity.m_21023_(Mhr.ROAR_STUN.get())
            && entity.m_21023_(Mhr.CARVING.get());
        if (carving) {
            CarvePose.apply(m, entity);
            return;
        }
        if (CreatureOnlyRuntime.equipmentOccupied(entity)) return;
        MobEffectInstance effect = entity.m_21124_(carving ? Mhr.CARVING.get()
            : knocked ? Mhr.KNOCKDOWN.get() : Mhr.ROAR_STUN.get());
        if (effect == null) return;
        // Total length in ticks: knockdown at amplifier 1 is 28, at 2 is 42, and otherwise 60;
        // stun is 35.
        float total = carving ? 64f
            : knocked ? (effect.m_19564_() == 1 ? 28 : effect.m_19564_() == 2 ? 42 : 60) : 35f;
        // Elapsed ticks plus the partial tick. With total 35, 30 ticks left and partial 0.5, age
        // is 5.5.
        float age = Math.max(0f, total - effect.m_19557_() + Minecraft.m_91087_().m_91296_());
        // Eases in over the first 4 ticks and out over the last 7. Age 5.5 of 35 gives 1 times 1.
        float amount = smooth(age / 4f) * smooth((total - age) / 7f);
        float torso, head, rightArm, leftArm, rightLeg, leftLeg, armSpread;
        if (!knocked) {
            torso = 0.16f * amount;
            head = 0.22f * amount;
            leftArm = rightArm = -2.65f * amount;
            leftLeg = rightLeg = -0.12f * amount;
            armSpread = 0.22f * amount;
        } else {
            // In knockdown the body lies at -π/2 until t = 0.6, sits up by 0.81, and then the legs
            // stand up by the end; enter blends everything in over 6 ticks.
            float t = age / total;
            float sit = smooth((t - 0.6f) / 0.21f);
            float stand = smooth((t - 0.81f) / 0.19f);
            float enter = smooth(age / 6f);
            torso = (-1.5708f * (1f - sit) + 0.24f * (float) Math.sin(stand * Math.PI)) * enter;
            head = 0.13f * amount;
            float legWorld = -1.5708f * (1f - stand) * enter;
            // Torso is subtracted because the root rotation adds it back, leaving the legs at
            // legWorld in world pitch.
            leftLeg = legWorld - torso + 0.05f * amount;
            rightLeg = legWorld - torso;
            float brace = (float) Math.sin(sit * Math.PI) * 0.35f;
            leftArm = (-0.22f + brace) * amount;
            rightArm = (-0.3f + brace) * amount;
            armSpread = -0.22f * amount;
        }
        // The pivot arrays follow the parts order: head, body, the two arms, then the legs at x =
        // ±1.9, y = 12.
        float[] xs = {0f, 0f,
            m.f_102812_.f_104200_, m.f_102811_.f_104200_, 1.9f, -1.9f};
        float[] ys = {0f, 0f,
            m.f_102812_.f_104201_, m.f_102811_.f_104201_, 12f, 12f};
        float[] zs = {0f, 0f,
            m.f_102812_.f_104202_, m.f_102811_.f_104202_, 0f, 0f};
        float[] xRotations = {head, 0f, leftArm, rightArm, leftLeg, rightLeg};
        float[] zRotations = {0f, 0f, armSpread, -armSpread,
            -0.035f * amount, 0.035f * amount};
        ModelPart[] parts = {m.f_102808_, m.f_102810_, m.f_102812_, m.f_102811_,
            m.f_102814_, m.f_102813_};
        Quaternionf root = new Quaternionf().rotationX(torso);
        Quaternionf[] local = new Quaternionf[6];
        float floor = -100f;
        for (int index = 0; index < 6; index++) {
            ModelPart part = parts[index];
            Vector3f origin = root.transform(new Vector3f(xs[index], ys[index], zs[index]));
            part.m_104227_(origin.x, origin.y, origin.z);
            local[index] = new Quaternionf(root)
                .rotateX(xRotations[index]).rotateZ(zRotations[index]);
            Vector3f euler = ModelAngles.zyx(local[index]);
            part.f_104203_ = euler.x; part.f_104204_ = euler.y; part.f_104205_ = euler.z;
            // Approximate box bounds in pixels per part, used only to find the lowest corner.
            float x0 = index == 0 ? -4f : (index == 1 ? -4f : (index == 2 ? -1f : (index == 3 ? -3f : -2f)));
            float x1 = index == 0 ? 4f : (index == 1 ? 4f : (index == 2 ? 3f : (index == 3 ? 1f : 2f)));
            float y0 = index == 0 ? -8f : (index < 2 ? 0f : (index < 4 ? -2f : 0f));
            float y1 = index == 0 ? 0f : (index < 2 ? 12f : (index < 4 ? 10f : 12f));
            float z = index == 0 ? 4f : 2f;
            for (int corner = 0; corner < 8; corner++) {
                Vector3f world = local[index].transform(new Vector3f(
                    (corner & 1) == 0 ? x0 : x1,
                    (corner & 2) == 0 ? y0 : y1,
                    (corner & 4) == 0 ? -z : z)).add(origin);
                // Model y grows downward, so the largest corner y is the lowest point.
                floor = Math.max(floor, world.y);
            }
        }
        // Shift all parts so the lowest box corner rests on the model's ground line.
        float drop = 24f - floor;
        for (ModelPart part : parts) part.f_104201_ += drop;
        // Copies the pose of the part at index 0 onto f_102809_, so it follows the head.
        m.f_102809_.m_104315_(m.f_102808_);
    }

    private PlayerReactions() {}
}
