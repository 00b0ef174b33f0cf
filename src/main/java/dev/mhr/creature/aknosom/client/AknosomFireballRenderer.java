/*
 * Fireball renderer that supplies a fixed flame texture location and otherwise only defers to the
 * base renderer.
 */
package dev.mhr.creature.aknosom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.creature.aknosom.AknosomFireball;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class AknosomFireballRenderer extends EntityRenderer<AknosomFireball> {
    public AknosomFireballRenderer(EntityRendererProvider.Context c) { super(c); }
    @Override public ResourceLocation m_5478_(AknosomFireball e) {
        return new ResourceLocation("mhr", "textures/effect/aknosom/flame.png");
    }
    @Override public void m_7392_(AknosomFireball e, float yaw, float partial, PoseStack stack,
                                  MultiBufferSource buffers, int light) {
        super.m_7392_(e, yaw, partial, stack, buffers, light);
    }
}
