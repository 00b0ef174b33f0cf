/*
 * Substitutes the first stack of the player's f_35976_ inventory list for the off-hand item while
 * a quick item is in use, so both getItemInHand(OFF_HAND) and getOffhandItem return it. Server
 * players ask QuickItems.busy; client players qualify only when m_6117_ is true and m_7655_
 * returns OFF_HAND.
 */
package dev.mhr.mixin;

import dev.mhr.equipment.QuickItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class QuickPouchOffhandMixin {
    @Inject(method = "getItemInHand", at = @At("HEAD"), cancellable = true)
    private void mhr$pouchUse(InteractionHand hand, CallbackInfoReturnable<ItemStack> ci){
        // Main-hand lookups are never touched, so only off-hand reads see the pouch item.
        if(hand == InteractionHand.OFF_HAND) mhr$actualOffhand(ci);
    }
    @Inject(method = "getOffhandItem", at = @At("HEAD"), cancellable = true)
    private void mhr$pouchDisplay(CallbackInfoReturnable<ItemStack> ci){mhr$actualOffhand(ci);}
    @Unique
    private void mhr$actualOffhand(CallbackInfoReturnable<ItemStack> ci){
        // Non-player living entities keep their real off-hand item.
        if(!((Object) this instanceof Player player)) return;
        boolean using=player instanceof ServerPlayer server?QuickItems.busy(server):player.m_6117_()&&player.m_7655_()==InteractionHand.OFF_HAND;
        // setReturnValue cancels the vanilla lookup; while using is false the real off-hand stack
        // comes back unchanged.
        if(using)ci.setReturnValue(player.m_150109_().f_35976_.get(0));
    }
}
