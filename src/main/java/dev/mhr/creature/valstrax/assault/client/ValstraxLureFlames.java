/*
 * Spawns lure flames on the client. On each living-entity tick that passes the level flag check,
 * the ValstraxSummoning.LURE check and has an even tick counter, it emits three dust particles.
 * The particles have color (1.0, 0.01, 0.035) and size 1.30, and start at 0.7 times an entity
 * dimension above its base with upward speed 0.05.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ValstraxLureFlames {
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // The parity test on the counter halves the spawn rate, so three particles appear every
        // second tick.
        if (!entity.m_9236_().f_46443_ || !entity.m_21023_(ValstraxSummoning.LURE.get())
                || entity.f_19797_ % 2 != 0) return;
        for (int i = 0; i < 3; i++) {
            entity.m_9236_().m_7106_(new DustParticleOptions(
                    new Vector3f(1.0F, 0.01F, 0.035F), 1.30F),
                    entity.m_20208_(0.65D), entity.m_20186_() + entity.m_20206_() * 0.7D,
                    entity.m_20262_(0.65D), 0.0D, 0.05D, 0.0D);
        }
    }
}
