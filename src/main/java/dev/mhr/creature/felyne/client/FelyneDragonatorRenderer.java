/*
 * Draws the dragonator entity with the shared skinned model, using the entity's phase as the clip
 * id and its age plus the partial tick as the clip time. The texture it reports is the same file
 * the model draws with. Culling tests an enlarged hitbox, so the model is not dropped while part
 * of it is still on screen.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.creature.felyne.FelyneDragonatorEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders the dragonator as its own entity. */
public final class FelyneDragonatorRenderer extends EntityRenderer<FelyneDragonatorEntity> {

    public FelyneDragonatorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow radius.
        this.f_114477_ = 0.8F;
    }

    @Override
    public ResourceLocation m_5478_(FelyneDragonatorEntity entity) {
        return new ResourceLocation("mhr", "textures/item/felyne/dragonator.png");
    }

    @Override
    public void m_7392_(
            FelyneDragonatorEntity entity,
            float yaw,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        FelyneDragonator.render(entity.phase(), entity.age() + partial, entity.m_146908_(), pose, buffers, light);
        // The base render still runs after the model, for whatever the base class adds.
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * Culling ignores the passed camera position and tests only the grown box: 12 is added on
     * every side, so a box 1 wide is tested as 25 wide.
     */
    @Override
    public boolean m_5523_(FelyneDragonatorEntity entity, Frustum frustum, double x, double y, double z) {
        // The model reaches well beyond its hitbox; inflate it for culling.
        return frustum.m_113029_(entity.m_20191_().m_82400_(12.0D));
    }
}
