// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The first-person hands: for each hand Forge's hand event, which may take the hand over, then the arm with its item. */
    public void m_109314_(float partial, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        float pitch = player.m_5686_(partial);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            float swing = hand == InteractionHand.MAIN_HAND ? player.m_21324_(partial) : 0.0F;
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partial, stack))) continue;
            m_109371_(player, partial, pitch, hand, swing, stack, 0.0F, pose, buffers, light);
        }
        buffers.m_109911_();
    }

    /** One first-person arm: the item it holds, in the hand's first-person context. */
    private void m_109371_(AbstractClientPlayer player, float partial, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equipProgress, PoseStack pose, MultiBufferSource buffers, int light) {
        // An empty hand draws nothing here, while the host draws the bare main-hand arm of a
        // visible player.
        if (stack.m_41619_()) return;
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.RIGHT);
        pose.m_85836_();
        // Equip progress is always 0 here, and the swing only lowers the item, where the host also
        // rotates it through the swing.
        pose.m_252880_(right ? 0.56F : -0.56F, -0.52F + equipProgress * -0.6F - swingProgress * 0.2F, -0.72F);
        m_269530_(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, buffers, light);
        pose.m_85849_();
    }

    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        minecraft.m_91291_().m_269491_(entity, stack, context, leftHand, pose, buffers, entity.m_9236_(), light,
                OverlayTexture.f_118083_, entity.m_19879_() + context.ordinal());
    }
}
