/*
 * Registers a client-only renderer for the thunder entity type on the mod event bus. The renderer
 * adds nothing to the base entity renderer except a fixed texture location, so every thunder
 * entity resolves to the same texture.
 */
package dev.mhr.creature.zinogre.client;

import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.creature.zinogre.ZinogreThunder;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ZinogreThunderRenderer extends EntityRenderer<ZinogreThunder> {
    public ZinogreThunderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the renderer constructor to the THUNDER entity type while renderers are being
        // registered.
        event.registerEntityRenderer(ZinogreModule.THUNDER.get(), ZinogreThunderRenderer::new);
    }

    /**
     * Ignores the entity and always returns the white texture under the minecraft namespace.
     */
    @Override public ResourceLocation m_5478_(ZinogreThunder entity) {
        return new ResourceLocation("minecraft", "textures/misc/white.png");
    }
}
