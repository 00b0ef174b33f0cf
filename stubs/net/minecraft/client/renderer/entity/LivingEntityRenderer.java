// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    private final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** As the host: rotations, the flip into model space, the model posed and drawn, then each layer, between Forge's render events. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        // Only the pre event is posted; Forge's renderer also posts RenderLivingEvent.Post after
        // drawing.
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) - bodyYaw;
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float bob = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, bob, bodyYaw, partialTick);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        // Limb swing and its amount are fixed at 0, where Minecraft takes them from the walk
        // animation, so limbs don't swing.
        f_115290_.m_6839_(entity, 0.0F, 0.0F, partialTick);
        f_115290_.m_6973_(entity, 0.0F, 0.0F, bob, headYaw, pitch);
        RenderType type = RenderType.m_110458_(m_5478_(entity));
        f_115290_.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.m_118090_(0.0F, entity.f_20916_ > 0 || entity.f_20919_ > 0), 1.0F, 1.0F, 1.0F, 1.0F);
        for (RenderLayer<T, M> layer : layers) layer.m_6494_(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, bob, headYaw, pitch);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Turns the model to the body's yaw. */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        // Only the yaw turn; Minecraft's version also tips dying entities and turns sleeping ones.
        pose.m_252781_(new org.joml.Quaternionf().rotationY((180.0F - rotationYaw) * ((float) Math.PI / 180F)));
    }

    @Override
    protected boolean m_6512_(T entity) {
        return super.m_6512_(entity);
    }
}
