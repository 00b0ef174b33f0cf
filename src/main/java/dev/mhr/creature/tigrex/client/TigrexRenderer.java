/*
 * Draws the living Tigrex and, through a client mod-bus subscriber, registers the renderers for
 * the Tigrex, its rock and its severed tail, along with the Tigrex node-effect adapter. Each frame
 * the corpse lifecycle's alpha decides whether anything is drawn and what f_114477_ holds. The
 * mesh is then skinned from the entity's pose matrices, followed by TigrexEffects and the base
 * renderer.
 */
package dev.mhr.creature.tigrex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexModule;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TigrexRenderer extends EntityRenderer<TigrexEntity> {
    /**
     * One mesh per renderer instance, reused on every call to the render method.
     */
    private final TigrexNativeMesh mesh = new TigrexNativeMesh();

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) TigrexModule.ENTITY.get(), TigrexRenderer::new);
        event.registerEntityRenderer((EntityType) TigrexModule.ROCK.get(), TigrexRockRenderer::new);
        event.registerEntityRenderer((EntityType) TigrexModule.TAIL.get(), TigrexTailRenderer::new);
        TigrexNodeEffects.register();
    }

    public TigrexRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 2.9f;
    }

    @Override public ResourceLocation m_5478_(TigrexEntity entity) { return TigrexNativeMesh.texture(0); }

    // Culling uses a box inflated well beyond the hit box so the tail and reach stay visible.
    @Override public boolean m_5523_(TigrexEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The frustum test runs only once m_6783_ accepts the m_20275_ result for the camera
        // position.
        return entity.m_6783_(entity.m_20275_(camX, camY, camZ)) && frustum.m_113029_(entity.m_20191_().m_82400_(16.0));
    }

    @Override public void m_7392_(TigrexEntity entity, float yaw, float partial, PoseStack poses,
                                  MultiBufferSource buffers, int light) {
        final var lifecycle = entity.corpseLifecycle();
        final float alpha = lifecycle.alpha(partial);
        // Reassigned on every call, so a fading corpse's zero does not stay in place for the next
        // entity drawn with this renderer.
        f_114477_ = alpha < 1f ? 0f : 2.9f;
        // Returning here also skips TigrexEffects and the base renderer's work.
        if (alpha <= 0f) return;
        mesh.render(entity.poseMatrices(partial), entity::visibleBone, poses, buffers, light,
            OverlayTexture.m_118090_(0f, entity.f_20916_ > 0), alpha, entity.enraged());
        TigrexEffects.render(entity, partial, poses, buffers);
        super.m_7392_(entity, yaw, partial, poses, buffers, light);
    }
}
