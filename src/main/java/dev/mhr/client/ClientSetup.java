/*
 * Registers client rendering on the mod bus. It adds the hunter wire layer to every player skin
 * renderer and registers entity renderers, extra models, an egg item colour and three particle
 * providers. When CreatureOnlyRuntime.ENABLED is set, the extra models and the trap, tranquilizer,
 * hunter tool and endemic renderers are skipped. The Khezu and thunder ball renderers, layers,
 * colour and particles are registered either way.
 */
package dev.mhr.client;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.endemic.EndemicLife;
import dev.mhr.hunting.HunterTools;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    @SubscribeEvent
    public static void playerLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin gets its own layer bound to that renderer, and skins whose renderer is not a
        // PlayerRenderer are passed over.
        for (String skin : event.getSkins())
            if (event.getSkin(skin) instanceof PlayerRenderer renderer)
                renderer.m_115326_(new HunterWire.Layer(renderer));
    }

    @SubscribeEvent
    public static void extraModels(ModelEvent.RegisterAdditional event) {
        if (CreatureOnlyRuntime.ENABLED)
            return;
        // These two placed-trap models have no item of their own. They are registered here so they
        // load with the other models, except in creature-only mode.
        event.register(new ResourceLocation("mhr", "item/placed_shock_trap"));
        event.register(new ResourceLocation("mhr", "item/placed_pitfall_trap"));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Mhr.KHEZU.get(), KhezuRenderer::new);
        event.registerEntityRenderer(Mhr.THUNDER_BALL.get(), ThunderBallRenderer::new);
        if (!CreatureOnlyRuntime.ENABLED) {
            event.registerEntityRenderer(Mhr.TRAP_ENTITY.get(), TrapRenderer::new);
            event.registerEntityRenderer(Mhr.TRANQ_ENTITY.get(), ThrownItemRenderer::new);
            event.registerEntityRenderer(HunterTools.PROJECTILE.get(), ThrownItemRenderer::new);
            event.registerEntityRenderer(HunterTools.BARREL.get(), BarrelBombRenderer::new);
            // Every endemic type gets a renderer that draws nothing, so each registered type still
            // has a renderer.
            for (var type : EndemicLife.TYPES.values())
                event.registerEntityRenderer(type.get(), NoopRenderer::new);
        }
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        // The handler returns white for every stack and every tint index.
        event.register((s, t) -> 0xFFFFFF, Mhr.EGG.get());
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // All three types build a SourceParticle and differ only in the mode argument 0, 1 or 2.
        // Of the velocity, only dx is passed on, and dy and dz are dropped.
        event.registerSpriteSet(Mhr.ARC.get(), s -> (t, l, x, y, z, dx, dy, dz) -> new SourceParticle(l, x, y, z, s, 0, dx));
        event.registerSpriteSet(Mhr.AURA.get(), s -> (t, l, x, y, z, dx, dy, dz) -> new SourceParticle(l, x, y, z, s, 1, dx));
        event.registerSpriteSet(Mhr.FLASH.get(), s -> (t, l, x, y, z, dx, dy, dz) -> new SourceParticle(l, x, y, z, s, 2, dx));
    }
}
