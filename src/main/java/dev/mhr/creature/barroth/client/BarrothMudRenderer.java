/*
 * Draws thrown Barroth mud as a tumbling block model while it is in stage 0, and draws nothing at
 * all in later stages.
 */
package dev.mhr.creature.barroth.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.creature.barroth.BarrothAssets;
import dev.mhr.creature.barroth.BarrothMud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class BarrothMudRenderer extends EntityRenderer<BarrothMud> {
    public BarrothMudRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.2f;
    }

    @Override public ResourceLocation m_5478_(BarrothMud mud) {
        return TextureAtlas.f_118259_;
    }

    @Override public void m_7392_(BarrothMud mud, float yaw, float partial, PoseStack stack,
                                   MultiBufferSource buffers, int light) {
        // Any non-zero stage returns before the pose push and also skips the super call.
        if (mud.stage() != 0) return;
        stack.m_85836_();
        // Spin angles grow with the tick count plus the partial tick, by 13 and 9 degrees per tick
        // about two axes, so the rotation stays smooth between ticks.
        stack.m_252781_(Axis.f_252436_.m_252977_((mud.f_19797_ + partial) * 13));
        stack.m_252781_(Axis.f_252529_.m_252977_((mud.f_19797_ + partial) * 9));
        float scale = .5f * BarrothAssets.WORLD_RATIO;
        stack.m_85841_(scale, scale, scale);
        // This translate runs in scaled space and moves the unit block's corner to -0.5, which
        // centres it on the entity position; the pop below restores the stack.
        stack.m_85837_(-.5, -.5, -.5);
        Minecraft.m_91087_().m_91289_().m_110912_(Blocks.f_50493_.m_49966_(), stack, buffers,
                light, OverlayTexture.f_118083_);
        stack.m_85849_();
        super.m_7392_(mud, yaw, partial, stack, buffers, light);
    }
}
