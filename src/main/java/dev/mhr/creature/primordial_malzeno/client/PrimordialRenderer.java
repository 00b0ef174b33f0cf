/*
 * Draws the Primordial body through its rig mesh and, on the client mod bus, registers this
 * renderer together with the bolt, tail and shell renderers. The body is placed by the entity's
 * model-to-entity matrix and posed by its per-bone matrices. It is faded by the corpse lifecycle,
 * and its tail bones are hidden once the tail is cut, while PrimordialTailRenderer draws only
 * those bones.
 */
package dev.mhr.creature.primordial_malzeno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.client.RigLivingRenderer;
import dev.mhr.creature.primordial_malzeno.PrimordialEntity;
import dev.mhr.creature.primordial_malzeno.PrimordialModule;
import dev.mhr.creature.primordial_malzeno.PrimordialTail;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Primordial body renderer; also registers the renderers of the related entities. */
@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PrimordialRenderer extends RigLivingRenderer<PrimordialEntity> {
    /**
     * One mesh per renderer instance, reused for every frame this renderer draws.
     */
    private final PrimordialMesh mesh = new PrimordialMesh();

    public PrimordialRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 2.0F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Node effects are registered before any renderer, on each registration event.
        PrimordialNodeEffects.register();
        // Each module type is cast to the raw EntityType so the constructor reference fits
        // registerEntityRenderer.
        event.registerEntityRenderer((EntityType) PrimordialModule.ENTITY.get(), PrimordialRenderer::new);
        event.registerEntityRenderer((EntityType) PrimordialModule.BOLT.get(), PrimordialBoltRenderer::new);
        event.registerEntityRenderer((EntityType) PrimordialModule.TAIL.get(), PrimordialTailRenderer::new);
        event.registerEntityRenderer((EntityType) PrimordialModule.SHELL.get(), PrimordialShellRenderer::new);
    }

    @Override
    public ResourceLocation m_5478_(PrimordialEntity entity) {
        return new ResourceLocation("mhr", "textures/entity/primordial_malzeno/normal/page-08-128.png");
    }

    @Override public boolean m_5523_(PrimordialEntity e, Frustum f, double x, double y, double z) {
        // Both checks must pass, and the frustum test uses the entity's box grown by 12.0 on every
        // side, so parts that reach beyond the box are not culled early.
        return e.m_6783_(e.m_20275_(x, y, z)) && f.m_113029_(e.m_20191_().m_82400_(12.0));
    }
    @Override
    protected void renderRig(PrimordialEntity e, float partial, PoseStack stack, MultiBufferSource buffers,
            int light, float alpha, boolean effects) {
        // The modelToEntity transform is pushed here and popped after rendering, so it does not
        // carry into later drawing.
        stack.m_85836_();
        stack.m_252931_(e.modelToEntity(partial));
        // Alpha is the caller's alpha times the corpse fade. The bone filter keeps every bone
        // until tailCut() is true, then drops the bones that PrimordialTail.tailBone accepts.
        mesh.render(e.form(), e.renderMatrices(partial), stack, buffers, light,
                OverlayTexture.m_118090_(0f, e.f_20916_ > 0), alpha * e.corpseLifecycle().alpha(partial),
                bone -> !e.tailCut() || !PrimordialTail.tailBone(bone));
        stack.m_85849_();
    }
}
