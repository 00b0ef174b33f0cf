/*
 * Overrides a humanoid model's pose for players in an active, unblocked wirebug state. Blending
 * uses state age plus the partial tick, so the pose changes smoothly between ticks. apply rewrites
 * part pivots and rotations in place.
 */
package dev.mhr.wirebug.client;

import dev.mhr.CommonEvents;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WirebugPose {
    private WirebugPose() {}

    public static boolean active(LivingEntity e) {
        return e instanceof Player p
                && Wirebugs.state(p).active()
                && !Wirebugs.blocked(p)
                && !CommonEvents.disabled(p);
    }

    public static void apply(HumanoidModel<?> model, LivingEntity e) {
        if (!active(e)) return;
        WirebugState s = Wirebugs.state((Player) e);
        float t = s.age + Minecraft.m_91087_().m_91296_();
        // Blend into the pose while casting and out of it while coasting.
        float weight = s.phase == WirebugState.Phase.CAST ? Math.min(1.0F, (t + 1.0F) / 3.0F)
                : s.phase == WirebugState.Phase.COAST ? Math.max(0.0F, 1.0F - t / 14.0F)
                : 1.0F;
        boolean hang = s.phase == WirebugState.Phase.HANG;
        // HANG uses a small fixed lean; other phases lean up to 0.4 scaled by weight.
        float lean = hang ? 0.08F : 0.4F * weight;
        Quaternionf q = new Quaternionf().rotationX(lean);
        ModelPart[] parts = {model.f_102808_, model.f_102810_, model.f_102812_, model.f_102811_, model.f_102814_,
                model.f_102813_};
        // Each entry pairs by index with parts above, so reordering one array requires reordering
        // the other.
        float[] angles = {
            -0.2F * weight,
            0.0F,
            (hang ? -2.95F : -2.25F) * weight,
            -0.4F * weight,
            -0.45F * weight,
            0.35F * weight
        };
        for (int i = 0; i < parts.length; i++) {
            ModelPart part = parts[i];
            // Rotating each pivot by the lean about X tilts the body as a unit instead of spinning
            // parts in place.
            Vector3f v = q.transform(new Vector3f(part.f_104200_, part.f_104201_, part.f_104202_));
            part.m_104227_(v.x, v.y, v.z);
            part.f_104203_ = lean + angles[i];
            part.f_104204_ = 0.0F;
            part.f_104205_ = (i == 2 ? -0.15F : i == 3 ? 0.25F : 0.0F) * weight;
        }
        // Copies f_102808_'s final pose onto f_102809_, so it must run after the loop.
        model.f_102809_.m_104315_(model.f_102808_);
    }
}
