/*
 * Shakes the camera while a nearby assault dragon roars or just after its terrain impact. Each
 * dragon within 30 blocks of the player gets a strength from its roar or impact timing, reduced
 * linearly with distance, and the strongest drives small sine and cosine wobbles added to pitch
 * and roll.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ValstraxRoarEffects {

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        float amount = 0;
        for (Entity raw : mc.f_91073_.m_104735_()) {
            if (!(raw instanceof ValstraxAssaultEntity e)) continue;
            float distance = mc.f_91074_.m_20270_(e);
            if (distance > 30.0F) continue;
            float age = e.roarAge(0.0F);
            // With no recorded impact time the age becomes Float.MAX_VALUE, so the impact branch
            // cannot fire.
            float hitAge = e.terrainImpact().m_128441_("Time")
                ? mc.f_91073_.m_46467_() - e.terrainImpact().m_128454_("Time")
                : Float.MAX_VALUE;
            // A roar takes priority, rising and falling over 24 ticks with a peak of 1 at tick 12;
            // otherwise an impact gives 0.8 falling to 0 over 12 ticks.
            float power = age >= 0.0F && age < 24.0F
                ? (float) Math.sin(age * Math.PI / 24.0)
                : hitAge >= 0.0F && hitAge < 12.0F ? (1.0F - hitAge / 12.0F) * 0.8F : 0.0F;
            // For example a roar at tick 12 seen from 15 blocks gives 1 times (1 - 15/30) = 0.5,
            // so pitch swings up to 0.25 and roll up to 0.2.
            amount = Math.max(amount, power * (1.0F - distance / 30.0F));
        }
        double t = mc.f_91073_.m_46467_() + event.getPartialTick();
        event.setPitch(event.getPitch() + (float) Math.sin(t * 2.7) * amount * 0.5F);
        event.setRoll(event.getRoll() + (float) Math.cos(t * 3.1) * amount * 0.4F);
    }
}
