/*
 * Draws a barrel bomb entity as an item model instead of an entity model. The constructor takes
 * the item renderer from the provider context. Each frame, the render method picks a scale from
 * the bomb's kind, then lifts and scales the pose. It renders a stack of the item that HunterTools
 * maps to that kind, restores the pose and passes on to the base renderer.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.hunting.BarrelBombEntity;
import dev.mhr.hunting.HunterTools;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BarrelBombRenderer extends EntityRenderer<BarrelBombEntity> {
    private final ItemRenderer items;

    public BarrelBombRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.m_174025_();
        this.f_114477_ = 0.45F;
    }

    @Override
    public ResourceLocation m_5478_(BarrelBombEntity entity) {
        return TextureAtlas.f_118259_;
    }

    @Override
    public void m_7392_(BarrelBombEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers,
            int light) {
        pose.m_85836_();
        // A small barrel draws at half size and every other kind at full size: 0.5 gives a lift of
        // 0.25 and a scale of 0.5 on all three axes.
        float size = entity.kind() == HunterTools.Kind.SMALL_BARREL ? 0.5F : 1F;
        // The lift is half the scale, so it grows with the size and is applied before scaling so
        // it stays in unscaled units.
        pose.m_85837_(0, size * 0.5, 0);
        pose.m_85841_(size, size, size);
        // A fresh stack is built from the kind each frame. The entity's level and id are passed
        // along with the light and the default overlay.
        items.m_269128_(new ItemStack(HunterTools.item(entity.kind())), ItemDisplayContext.NONE, light,
                OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        // The base renderer is called only after the pose is restored, so the lift and scale do
        // not reach it.
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }
}
