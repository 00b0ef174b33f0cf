/*
 * Registers how the summoning projectile is drawn on the client. install adds a listener to the
 * given mod event bus, and when the renderer registration event fires, that listener maps the
 * projectile type to ThrownItemRenderer.
 */
package dev.mhr.creature.valstrax.summoning.client;

import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ValstraxSummoningClient {
    private ValstraxSummoningClient() {}

    public static void install(IEventBus modBus) {
        modBus.addListener(ValstraxSummoningClient::renderers);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registered projectile type be passed to
        // registerEntityRenderer; ThrownItemRenderer draws the entity as a flat item sprite.
        event.registerEntityRenderer((EntityType) ValstraxSummoning.PROJECTILE.get(), ThrownItemRenderer::new);
    }
}
