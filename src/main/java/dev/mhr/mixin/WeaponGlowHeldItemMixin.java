/*
 * Wraps the held-item draw inside ItemInHandRenderer.renderItem. The redirect makes the holder
 * ValstraxWeaponGlow's owner and performs the item's own draw with every argument it received. It
 * then draws the glow over the same model and puts the earlier owner back.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.weapon.client.ValstraxWeaponGlow;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemInHandRenderer.class)
public abstract class WeaponGlowHeldItemMixin{
    /**
     * A held item, in first or third person: its holder owns the glow while it draws, and the glow
     * model goes over it in the item's own display transform. The previous owner comes back after.
     */
    @Redirect(method="renderItem", at=@At(value="INVOKE",
            target="Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V"))
    private void mhr$glow(ItemRenderer items, LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                          boolean left, PoseStack pose, MultiBufferSource buffers, Level level, int light,
                          int overlay, int seed){
        // owner returns the owner that was set before this call. The finally block restores it
        // even if a draw throws, so a failing draw leaves the owner as it found it.
        LivingEntity previous=ValstraxWeaponGlow.owner(entity);
        try{
            // This is the redirected call itself; without it the item would not be drawn, only its
            // glow.
            items.m_269491_(entity,stack,context,left,pose,buffers,level,light,overlay,seed);
            // The glow is placed by the item's own model for this stack, level and holder, so it
            // follows that model's display transform.
            BakedModel base=items.m_174264_(stack,level,entity,seed);
            // The display transform and the half-block shift are applied only between this call
            // and the matching one after the glow renders, so the caller's pose is not left
            // changed.
            pose.m_85836_();
            base.applyTransform(context,pose,left);
            // After the display transform, the model is moved back by half a block on every axis
            // before the glow is drawn.
            pose.m_252880_(-.5F,-.5F,-.5F);
            ValstraxWeaponGlow.render(stack,context,pose,buffers,base);
            pose.m_85849_();
        }finally{
            ValstraxWeaponGlow.owner(previous);
        }
    }
}
