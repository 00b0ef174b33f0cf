/*
 * Client-side Khezu roar effects: camera shake, HUD jitter and expanding translucent wave quads in
 * the world. strength scans every entity in the client level for a Khezu in its "roar" action and
 * returns the largest distance-weighted sine envelope; the camera and HUD handlers both scale
 * their offsets by it. The HUD handler starts a GUI transform in the Pre event at lowest priority
 * and records that in hudPushed, so the Post handler closes it only when one was started. After
 * particles, the world pass draws up to four wave quads per roaring Khezu, either at once or
 * through EffectShaderCompatibility.defer when that call takes the work.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.combat.KhezuScale;
import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class RoarEffects {

   private static final ResourceLocation WAVE = new ResourceLocation("mhr", "textures/effect/roar_wave.png");
   /**
    * Set only when hud actually started a transform this frame, so hudEnd never closes one that
    * was skipped at zero strength.
    */
   private static boolean hudPushed;

   private static float strength() {
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return 0.0f;
      float strength = 0.0f;
      for (Entity entity : minecraft.f_91073_.m_104735_()) {
         if (!(entity instanceof KhezuEntity khezu) || !khezu.action().equals("roar")) continue;
         // age counts ticks since the roar's impact tick; the effect lasts from 0 up to, but not
         // including, 32.
         double age = khezu.animationTicks() - KhezuActions.get("roar").impact();
         if (age < 0.0 || age >= 32.0) continue;
         float distance = minecraft.f_91074_.m_20270_(khezu);
         float near = 1.0f - Math.min(1.0f, distance / KhezuScale.world(28.0f));
         // sin(pi * age / 32) rises from 0 to 1 at age 16 and falls back toward 0. Example: a
         // player at half of world(28) gets near = 0.5, so at age 16 strength is 0.5. Several
         // roaring Khezu give the maximum, not a sum.
         strength = Math.max(strength, near * (float) Math.sin(Math.PI * age / 32.0));
      }
      return strength;
   }

   @SubscribeEvent
   public static void camera(ViewportEvent.ComputeCameraAngles event) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91073_ == null) return;
      float strength = strength();
      // Game time plus partial tick keeps the shake smooth between ticks; a different frequency on
      // each axis stops the axes moving in step. At strength 1 the largest changes are 0.65 pitch,
      // 0.30 yaw and 0.60 roll.
      double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
      event.setPitch(event.getPitch() + (float) Math.sin(time * 2.7) * strength * 0.65f);
      event.setYaw(event.getYaw() + (float) Math.cos(time * 3.3) * strength * 0.30f);
      event.setRoll(event.getRoll() + (float) Math.sin(time * 2.1) * strength * 0.60f);
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void hud(RenderGuiEvent.Pre event) {
      float strength = strength();
      // Returning here leaves hudPushed false, so the matching Post handler does nothing.
      if (strength <= 0.0f) return;
      Minecraft minecraft = Minecraft.m_91087_();
      double time = minecraft.f_91073_.m_46467_() + (double) minecraft.m_91296_();
      event.getGuiGraphics().m_280168_().m_85836_();
      // At full strength the GUI shifts by up to 2 units horizontally and 1.5 vertically.
      event.getGuiGraphics().m_280168_().m_85837_(Math.sin(time * 2.7) * strength * 2.0,
              Math.cos(time * 3.3) * strength * 1.5, 0.0);
      hudPushed = true;
   }

   @SubscribeEvent
   public static void hudEnd(RenderGuiEvent.Post event) {
      if (!hudPushed) return;
      event.getGuiGraphics().m_280168_().m_85849_();
      hudPushed = false;
   }

   @SubscribeEvent
   public static void render(RenderLevelStageEvent event) {
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91073_ == null) return;
      // If defer returns true, the lambda will draw later with the stack and buffers it supplies
      // and this pass stops; otherwise the quads are drawn now into the main buffer source.
      if (EffectShaderCompatibility.defer(event.getPoseStack(),
              (stack, buffers) -> draw(event, stack, ((MultiBufferSource.BufferSource) buffers)))) return;
      draw(event, event.getPoseStack(), minecraft.m_91269_().m_110104_());
   }

   private static void draw(RenderLevelStageEvent event, PoseStack stack,
                            MultiBufferSource.BufferSource buffers) {
      Minecraft minecraft = Minecraft.m_91087_();
      Vec3 camera = event.getCamera().m_90583_();
      stack.m_85836_();
      // Offsetting by the negative camera position lets the quad corners be given in world
      // coordinates.
      stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
      for (Entity entity : minecraft.f_91073_.m_104735_()) {
         if (!(entity instanceof KhezuEntity khezu) || !khezu.action().equals("roar")) continue;
         // Partial ticks are scaled by actionSpeed so the waves keep pace with the animation; the
         // 43-tick window covers the last wave, which starts at 21 and lives 22 ticks.
         float age = (float) khezu.animationTicks() + event.getPartialTick() * khezu.actionSpeed()
                 - KhezuActions.get("roar").impact();
         if (age < 0.0f || age > 43.0f) continue;
         Vec3 bodyPosition = new Vec3(
                 khezu.f_19854_ + (khezu.m_20185_() - khezu.f_19854_) * event.getPartialTick(),
                 khezu.f_19855_ + (khezu.m_20186_() - khezu.f_19855_) * event.getPartialTick(),
                 khezu.f_19856_ + (khezu.m_20189_() - khezu.f_19856_) * event.getPartialTick());
         AABB[] parts = khezu.partBounds(event.getPartialTick());
         Vec3 mouth = parts[0].m_82399_();
         // The direction runs from the centre of parts[1] to the mouth at parts[0]; when the two
         // centres nearly coincide (squared length under 0.1) khezu.m_20154_() is used instead.
         Vec3 direction = mouth.m_82546_(parts[1].m_82399_()).m_82541_();
         if (direction.m_82556_() < 0.1) direction = khezu.m_20154_();
         // A direction pointing straight up or down makes this cross product degenerate, so a
         // fixed X axis is used as the fallback.
         Vec3 right = direction.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
         if (right.m_82556_() < 0.1) right = new Vec3(1.0, 0.0, 0.0);
         // right, up and direction form the frame the quad is built in, so each wave faces along
         // the roar direction.
         Vec3 up = right.m_82537_(direction).m_82541_();
         // Four waves start 7 ticks apart and each lives 22 ticks. Example: at waveAge 11, the radius
         // is world(3.30), the centre is world(4.12) ahead, and alpha is 0.30.
         for (int wave = 0; wave < 4; wave++) {
            float waveAge = age - wave * 7;
            if (waveAge < 0.0f || waveAge > 22.0f) continue;
            float radius = KhezuScale.world(1.10f + waveAge * 0.20f);
            float alpha = (1.0f - waveAge / 22.0f) * 0.60f;
            Vec3 center = mouth.m_82549_(direction.m_82490_(KhezuScale.world(0.60 + waveAge * 0.32)));
            Vec3 x = right.m_82490_(radius), y = up.m_82490_(radius);
            // Corners run top-left, top-right, bottom-right, bottom-left; the UVs below match,
            // with u = 0 at indices 0 and 3 and v = 0 at indices 0 and 1.
            Vec3[] corners = {center.m_82546_(x).m_82549_(y), center.m_82549_(x).m_82549_(y),
                    center.m_82549_(x).m_82546_(y), center.m_82546_(x).m_82546_(y)};
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(WAVE));
            for (int index = 0; index < 4; index++) {
               Vec3 corner = corners[index];
               consumer.m_252986_(stack.m_85850_().m_252922_(), (float) corner.f_82479_, (float) corner.f_82480_,
                               (float) corner.f_82481_)
                       .m_85950_(0.88f, 0.94f, 1.0f, alpha)
                       .m_7421_(index == 0 || index == 3 ? 0.0f : 1.0f,
                               index < 2 ? 0.0f : 1.0f)
                       .m_86008_(OverlayTexture.f_118083_)
                       .m_85969_(0xf000f0)
                       .m_252939_(stack.m_85850_().m_252943_(), (float) direction.f_82479_,
                               (float) direction.f_82480_, (float) direction.f_82481_)
                       .m_5752_();
            }
         }
      }
      // Called once for the WAVE render type, after the quads of every roaring Khezu have been
      // queued.
      buffers.m_109912_(RenderType.m_234338_(WAVE));
      stack.m_85849_();
   }
}
