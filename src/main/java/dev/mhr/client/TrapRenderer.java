/*
 * Draws a placed trap from a baked item model and, for an armed shock trap, seven jittering
 * electric arcs around it. The pitfall flag picks both the model and how it is flattened. The
 * model is drawn inside its own pose scope, and the arcs are built afterwards in the entity's
 * unscaled space. Arc shapes depend only on the entity's tick count plus the partial tick, so they
 * change from frame to frame without any stored state.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.Mhr;
import dev.mhr.hunting.TrapEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class TrapRenderer extends EntityRenderer<TrapEntity> {
    private final ItemRenderer items;

    public TrapRenderer(EntityRendererProvider.Context c) {
        super(c);
        items = c.m_174025_();
        f_114477_ = .9f;
    }

    @Override
    public ResourceLocation m_5478_(TrapEntity e) {
        return TextureAtlas.f_118259_;
    }

    @Override
    public void m_7392_(TrapEntity e, float yaw, float partial, PoseStack p,
                        MultiBufferSource buffers, int light) {
        p.m_85836_();
        // Each lift is half its vertical scale: pitfall traps use 0.12 for a 0.24 scale (flattened
        // to 3 by 0.24 by 3), and shock traps use 0.96 for a uniform 1.92.
        if (e.pitfall()) {
            p.m_85837_(0, .12, 0);
            p.m_85841_(3, .24f, 3);
        } else {
            p.m_85837_(0, .96, 0);
            p.m_85841_(1.92f, 1.92f, 1.92f);
        }
        BakedModel model = Minecraft.m_91087_().m_91304_()
                .getModel(new ResourceLocation("mhr", e.pitfall()
                        ? "item/placed_pitfall_trap" : "item/placed_shock_trap"));
        // The stack is always the shock trap item; the baked model passed with it decides which
        // trap shape is drawn.
        items.m_115143_(new ItemStack((ItemLike) Mhr.SHOCK_TRAP.get()), ItemDisplayContext.FIXED,
                false, p, buffers, light, OverlayTexture.f_118083_, model);
        p.m_85849_();
        // Runs after the pop, so arc coordinates are in the entity's own space rather than the
        // model's scale.
        if (e.armed() && !e.pitfall()) {
            VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
            float time = e.f_19797_ + partial;
            for (int branch = 0; branch < 7; branch++) {
                // Seven branches spaced 2π/7 apart, each made of six segments that start from a
                // point 0.38 above the trap's centre.
                double angle = branch * Math.PI * 2 / 7;
                float lastX = 0, lastZ = 0, lastY = .38f;
                for (int segment = 1; segment <= 6; segment++) {
                    float u = segment / 6f;
                    // floor(time / 2) changes the sideways bend only every two ticks, giving a
                    // stepped flicker, while the height term below varies smoothly with time. The
                    // bend is applied perpendicular to the branch direction.
                    double bend = Math.sin(segment * 5.7 + branch * 3.1 +
                            Math.floor(time / 2f)) * .16;
                    // Distance along the branch is u * 1.5, so segment 6 ends 1.5 out; for branch
                    // 0 (angle 0) that end point is x = 1.5, z = bend.
                    float x = (float) (Math.cos(angle) * u * 1.5 -
                            Math.sin(angle) * bend);
                    float z = (float) (Math.sin(angle) * u * 1.5 +
                            Math.cos(angle) * bend);
                    // Height falls from 0.05 + 0.25 * (5/6) at the first segment to 0.05 at the
                    // last, plus up to 0.09 of bounce.
                    float y = .05f + .25f * (1 - u) + (float) Math.abs(Math.sin(
                            segment * 2.1 + branch + time * .6)) * .09f;
                    // Each segment becomes a quad from the previous point to the new one, widened
                    // by w up and down so the ribbon is 0.044 tall; each vertex gets only position
                    // and colour.
                    float w = .022f;
                    out.m_252986_(p.m_85850_().m_252922_(), lastX, lastY - w, lastZ)
                            .m_85950_(.58f, .8f, 1, .8f).m_5752_();
                    out.m_252986_(p.m_85850_().m_252922_(), lastX, lastY + w, lastZ)
                            .m_85950_(.58f, .8f, 1, .8f).m_5752_();
                    out.m_252986_(p.m_85850_().m_252922_(), x, y + w, z)
                            .m_85950_(.58f, .8f, 1, .8f).m_5752_();
                    out.m_252986_(p.m_85850_().m_252922_(), x, y - w, z)
                            .m_85950_(.58f, .8f, 1, .8f).m_5752_();
                    // Carries the end point forward so the next segment starts where this one
                    // stopped.
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                }
            }
        }
        super.m_7392_(e, yaw, partial, p, buffers, light);
    }
}
