/*
 * Lets a living-entity renderer draw the entity's body through a subclass's renderRig instead of
 * model parts. The paired RigModel holds a back-reference to its renderer. The render override
 * stores the entity, partial tick and buffer source in the model for the length of the base render
 * call, then restores the previous values, so nested renders on the same renderer each see their
 * own data. When the model's vertex-consumer draw method runs, it either uses that stored context
 * and gives renderRig the real buffer source, or falls back to the entity recorded during the
 * model's setup calls and routes every render type into the single consumer it was given.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public abstract class RigLivingRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, RigLivingRenderer.RigModel<T>> {

   protected RigLivingRenderer(EntityRendererProvider.Context context) {
      super(context, new RigModel<>(), 0.0f);
      // The model must be built before the super call, so the back-reference is set only after it;
      // every renderRig call goes through this field.
      f_115290_.owner = this;
   }

   @Override
   public final void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      // Saves all three model fields because a nested render on this renderer overwrites them; the
      // finally block restores them even when the base render throws.
      Context<T> previousContext = f_115290_.context;
      T previousEntity = f_115290_.preparedEntity;
      float previousPartial = f_115290_.preparedPartial;
      f_115290_.context = new Context<>(entity, partialTick, buffer);
      try {
         super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
      } finally {
         f_115290_.context = previousContext;
         f_115290_.preparedEntity = previousEntity;
         f_115290_.preparedPartial = previousPartial;
      }
   }

   @Override
   protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
   }

   /**
    * baked is true only when the call came through this renderer's own render pass and m_20145_ is
    * false for the entity; otherwise buffer forwards every render type to one consumer.
    */
   protected abstract void renderRig(T entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, float alpha, boolean baked);

   @Override
   protected boolean m_6512_(T entity) {
      // All three checks must pass, and the last, made against the local player, must be false for
      // the name to show.
      return entity.m_6052_() && entity.m_8077_() && !entity.m_20177_(Minecraft.m_91087_().f_91074_);
   }

   private record Context<E extends LivingEntity>(E entity, float partial, MultiBufferSource buffer) {
   }

   public static final class RigModel<E extends LivingEntity> extends EntityModel<E> {

      private RigLivingRenderer<E> owner;
      private Context<E> context;
      private E preparedEntity;
      private float preparedPartial;

      @Override
      public void m_6839_(E entity, float limbSwing, float limbSwingAmount, float partialTick) {
         // Recorded so the draw method still has an entity and partial tick when it is called
         // without a context, as happens outside this renderer's render pass.
         preparedEntity = entity;
         preparedPartial = partialTick;
      }

      @Override
      public void m_6973_(E entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
         preparedEntity = entity;
      }

      @Override
      public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
         // A context set by the render override takes precedence; with neither a context nor a
         // prepared entity there is nothing to draw.
         E entity = context != null ? context.entity() : preparedEntity;
         if (entity == null) {
            return;
         }

         float partialTick = context != null ? context.partial() : preparedPartial;
         boolean baked = context != null && !entity.m_20145_();
         // outside the normal render pass everything is routed into the given consumer
         VertexConsumer forward = baked ? null : forward(consumer);
         // The lambda ignores the requested render type and returns the same forwarding consumer
         // for every type.
         MultiBufferSource buffers = baked ? context.buffer() : type -> forward;

         poseStack.m_85836_();
         try {
            // Translating up then flipping X and Y maps a rig point (x, y, z) to (-x, 1.501 - y,
            // z); for example (1, 1.5, 0) lands at (-1, 0.001, 0).
            poseStack.m_85837_(0.0d, 1.501d, 0.0d);
            poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
            owner.renderRig(entity, partialTick, poseStack, buffers, packedLight, alpha, baked);
         } finally {
            poseStack.m_85849_();
         }
      }

      /**
       * Each call is passed straight to the wrapped consumer, but the wrapper returns itself
       * rather than the inner call's result, so chained calls keep going through it.
       */
      private static VertexConsumer forward(VertexConsumer consumer) {
         return new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
               consumer.m_5483_(x, y, z);
               return this;
            }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
               consumer.m_6122_(red, green, blue, alpha);
               return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
               consumer.m_7421_(u, v);
               return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
               consumer.m_7122_(u, v);
               return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
               consumer.m_7120_(u, v);
               return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
               consumer.m_5601_(x, y, z);
               return this;
            }

            @Override
            public void m_5752_() {
               consumer.m_5752_();
            }

            @Override
            public void m_7404_(int red, int green, int blue, int alpha) {
               consumer.m_7404_(red, green, blue, alpha);
            }

            @Override
            public void m_141991_() {
               consumer.m_141991_();
            }
         };
      }
   }
}
