/*
 * Changes how held items are drawn by ItemInHandLayer. At the start of renderArmWithItem, a
 * PlayerModel in SharpenPose draws both items between the wrists through SharpenItems and skips
 * all per-arm drawing. Otherwise ActionPose.renderHeld may draw the item itself and cancel. When
 * vanilla does draw, WeaponGuardPose and then HumanoidRigRenderer receive the pose stack just
 * before ItemInHandRenderer.renderItem.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.client.HumanoidRigRenderer;
import dev.mhr.equipment.client.SharpenItems;
import dev.mhr.equipment.client.SharpenPose;
import dev.mhr.weapon.action.client.ActionPose;
import dev.mhr.weapon.client.WeaponGuardPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class WeaponGuardHeldItemMixin{
    @Inject(method="renderArmWithItem", at=@At("HEAD"), cancellable=true)
    private void mhr$sourceGrip(LivingEntity entity, ItemStack stack,
                                ItemDisplayContext context, HumanoidArm arm, PoseStack pose,
                                MultiBufferSource buffers, int light, CallbackInfo ci){
        EntityModel<?> model=((ItemInHandLayer<?, ?>)(Object)this).m_117386_();
        // While sharpening, the main-hand item lies between the wrists with the whetstone at the left: drawn once, for the main arm.
        if(model instanceof PlayerModel<?> player&&SharpenPose.active(entity)){
            // Only the arm equal to m_5737_ draws; the f_102811_ and f_102812_ parts supply the
            // wrist positions.
            if(arm==entity.m_5737_())SharpenItems.render(entity,pose,buffers,light,SharpenPose.wrist(player.f_102811_),
                    SharpenPose.wrist(player.f_102812_),Minecraft.m_91087_().m_91296_());
            // Cancels for both arms, so the other arm draws nothing and no item appears twice.
            ci.cancel();
            return;
        }
        // A true result means ActionPose already drew the item, so vanilla drawing is skipped.
        if(model instanceof HumanoidModel<?> humanoid
                &&ActionPose.renderHeld(humanoid,entity,stack,arm,pose,buffers,light)) ci.cancel();
    }

    /**
     * Runs right before the renderItem call, so pose changes made here apply to the drawn item.
     */
    @Inject(method="renderArmWithItem", at=@At(value="INVOKE",
            target="Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void mhr$guardGrip(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                               HumanoidArm arm, PoseStack pose, MultiBufferSource buffers, int light,
                               CallbackInfo ci){
        // WeaponGuardPose gets the pose stack first and HumanoidRigRenderer second, and only for
        // humanoid models.
        WeaponGuardPose.heldItem(pose,entity,arm);
        EntityModel<?> model=((ItemInHandLayer<?, ?>)(Object)this).m_117386_();
        if(model instanceof HumanoidModel<?> humanoid) HumanoidRigRenderer.held(humanoid,entity,arm,pose);
    }
}
