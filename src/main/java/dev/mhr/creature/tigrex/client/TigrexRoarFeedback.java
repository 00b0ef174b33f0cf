/*
 * Shakes the camera while any Tigrex among the client level's m_104735_ entities is in a roar.
 * strength keeps the largest distance-and-timing weight across ROAR and RUSH_ROAR Tigrexes. camera
 * adds sine and cosine offsets scaled by that weight to pitch, yaw and roll.
 */
package dev.mhr.creature.tigrex.client;

import dev.mhr.creature.tigrex.TigrexEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Short camera shake for players near a roaring Tigrex, fading with distance. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class TigrexRoarFeedback {
    private static float strength(float partial) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return 0f;
        float strongest = 0f;
        for (Entity candidate : minecraft.f_91073_.m_104735_()) {
            if (!(candidate instanceof TigrexEntity tigrex)
                || tigrex.action() != TigrexEntity.Action.ROAR
                    && tigrex.action() != TigrexEntity.Action.RUSH_ROAR) continue;
            // The shake window is frames 0 to 29 after shifting by 31; actionTime 0.75 gives frame
            // 14, near the peak of sin(pi*frame/29).
            final double frame = tigrex.actionTime(partial) * 60f - 31f;
            if (frame < 0d || frame >= 29d) continue;
            final float distance = minecraft.f_91074_.m_20270_(tigrex);
            // Weight falls linearly to zero at distance 18: at distance 9 and frame 14.5 the
            // result is 0.5 times 1.
            final float presence = 1f - Math.min(1f, distance / 18f);
            final double cadence = Math.sin(Math.PI * frame / 29d);
            strongest = Math.max(strongest, (float) (presence * cadence));
        }
        return strongest;
    }

    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        final double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        final float gain = strength((float) event.getPartialTick());
        // Different rates per axis keep the three offsets out of step; gain 0 leaves the angles
        // untouched.
        event.setPitch(event.getPitch() + (float) Math.sin(time * 2.7d) * gain * 0.65f);
        event.setYaw(event.getYaw() + (float) Math.cos(time * 3.3d) * gain * 0.3f);
        event.setRoll(event.getRoll() + (float) Math.sin(time * 2.1d) * gain * 0.6f);
    }
}
