/*
 * Draws a Tigrex rock as the default state of the block Blocks.f_50069_, turned by the entity's
 * yaw and stretched to a boulder sized by TigrexEntity.WORLD_RATIO, before the base renderer runs.
 */
package dev.mhr.creature.tigrex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexRock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class TigrexRockRenderer extends EntityRenderer<TigrexRock> {
    public TigrexRockRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 1.1f;
    }

    @Override public ResourceLocation m_5478_(TigrexRock actor) { return TextureAtlas.f_118259_; }

    @Override public void m_7392_(TigrexRock actor, float yaw, float partial, PoseStack poses,
                                  MultiBufferSource buffers, int light) {
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(yaw));
        final float worldRatio = TigrexEntity.WORLD_RATIO;
        // Scaling comes before the translate, so the offset is in block units: the unit block is
        // centred on the entity horizontally and sunk by a fifth of its height.
        poses.m_85841_(2.2f * worldRatio, 1.96f * worldRatio, 2.2f * worldRatio);
        poses.m_85837_(-0.5, -0.2, -0.5);
        Minecraft.m_91087_().m_91289_().m_110912_(Blocks.f_50069_.m_49966_(), poses, buffers, light,
            OverlayTexture.f_118083_);
        // Popping before the base call keeps the scale and rotation out of what super draws.
        poses.m_85849_();
        super.m_7392_(actor, yaw, partial, poses, buffers, light);
    }
}
