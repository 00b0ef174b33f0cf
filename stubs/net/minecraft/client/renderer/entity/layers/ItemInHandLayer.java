// Stand-in for the host's net.minecraft.client.renderer.entity.layers.ItemInHandLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /** Each hand's item, in the right hand first. */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Young models get no half scale here, unlike Minecraft, which shrinks and lowers held
        // items on them.
        boolean rightMain = entity.m_5737_() == HumanoidArm.RIGHT;
        ItemStack left = rightMain ? entity.m_21206_() : entity.m_21205_();
        ItemStack right = rightMain ? entity.m_21205_() : entity.m_21206_();
        m_117184_(entity, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, pose, buffers, light);
        m_117184_(entity, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, pose, buffers, light);
    }

    /** The item at the hand of the model's arm, turned to lie in the grip. */
    protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        pose.m_85836_();
        // Models that aren't humanoid skip the hand offset; Minecraft requires an armed model and
        // always applies it.
        if (m_117386_() instanceof HumanoidModel<?> model) model.m_6002_(arm, pose);
        pose.m_252781_(new Quaternionf().rotationXYZ(-(float) Math.PI / 2.0F, (float) Math.PI, 0.0F));
        boolean left = arm == HumanoidArm.LEFT;
        pose.m_252880_((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.m_269530_(entity, stack, context, left, pose, buffers, light);
        pose.m_85849_();
    }
}
