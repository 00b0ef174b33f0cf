/*
 * Draws a fading glow patch at each point a live assault dragon has recorded in its rest trail, at
 * the world render stage after translucent blocks. render either hands draw to
 * EffectShaderCompatibility, which may run it later with its own pose stack and buffer source, or
 * calls draw at once on the main buffer source. draw reads each point's game time and coordinates
 * from the dragon's tag data, skips points that are too old or too far, caps the total and ends
 * the glow batch itself before returning.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ValstraxRestTrail {

    private static final ResourceLocation GLOW = new ResourceLocation(
        "mhr", "textures/effect/valstrax/jet/glow.png");

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // When defer returns true the callback does the drawing, so returning here keeps the
        // points from being drawn twice.
        if (EffectShaderCompatibility.defer(event.getPoseStack(),
                (pose, sink) -> draw(event, pose, (MultiBufferSource.BufferSource) sink))) {
            return;
        }
        draw(event, event.getPoseStack(), mc.m_91269_().m_110104_());
    }

    private static void draw(
            RenderLevelStageEvent event, PoseStack stack,
            MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        RenderType type = ValstraxEffectRenderTypes.glow(GLOW);
        VertexConsumer out = buffers.m_6299_(type);
        Vec3 camera = event.getCamera().m_90583_();
        int drawn = 0;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof ValstraxAssaultEntity dragon) || !dragon.m_6084_()) continue;
            // Points are read as a list of compound tags (tag type 10), each carrying Time, X, Y
            // and Z entries.
            ListTag points = dragon.restTrail().m_128437_("Points", 10);
            for (int i = 0; i < points.size(); i++) {
                CompoundTag p = points.m_128728_(i);
                // Age counts ticks plus the partial tick so the fade moves smoothly; points
                // stamped in the future or 200 or more ticks old are skipped.
                float age = mc.f_91073_.m_46467_() - p.m_128454_("Time") + event.getPartialTick();
                if (age < 0 || age >= 200) continue;
                double x = p.m_128459_("X") - camera.f_82479_;
                double y = p.m_128459_("Y") - camera.f_82480_;
                double z = p.m_128459_("Z") - camera.f_82481_;
                // Points more than 96 blocks from the camera are culled by comparing squared
                // distances.
                if (x * x + y * y + z * z > 96.0 * 96.0) continue;
                // At most 128 patches are drawn per frame across all dragons; the 129th visible
                // point flushes what was written and stops.
                if (drawn++ >= 128) {
                    buffers.m_109912_(type);
                    return;
                }
                stack.m_85836_();
                stack.m_85837_(x, y, z);
                Matrix4f m = stack.m_85850_().m_252922_();
                // Opacity starts at 0.5 and falls linearly to 0 at 200 ticks; a point 100 ticks
                // old is drawn at 0.25.
                float a = .5F * (1 - age / 200);
                for (int j = 0; j < 4; j++) {
                    // Corners of a flat one-block square centred on the point at height 0, in the
                    // same order as the texture coordinates.
                    float px = j == 0 || j == 3 ? -.5F : .5F;
                    float pz = j < 2 ? -.5F : .5F;
                    out.m_252986_(m, px, 0, pz).m_85950_(1, .025F, .08F, a)
                        .m_7421_(j == 0 || j == 3 ? 0 : 1, j < 2 ? 0 : 1)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0, 1, 0).m_5752_();
                }
                stack.m_85849_();
            }
        }
        // Ending the batch here draws the glow geometry now, at this render stage.
        buffers.m_109912_(type);
    }
}
