/*
 * Chooses which stack the first-person hand renderer draws. While the carving effect is active,
 * CarveWeapon supplies it; otherwise PairAppearance does.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.Mhr;
import dev.mhr.hunting.CarveWeapon;
import dev.mhr.weapon.PairAppearance;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemInHandRenderer.class)
public abstract class CarvingFirstPersonMixin {
    /**
     * Replaces the stack argument on entry, so the whole render uses the returned stack. Only
     * player, hand and original are read.
     */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true)
    private ItemStack mhr$carvingProp(
            ItemStack original, AbstractClientPlayer player, float partialTick, float pitch,
            InteractionHand hand, float swingProgress, ItemStack stack, float equipProgress,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight
    ) {
        // Carving is checked first, so it overrides whatever PairAppearance would show.
        if (!player.m_21023_(Mhr.CARVING.get())) return PairAppearance.hand(player, hand, original);
        return CarveWeapon.hand(player, hand);
    }
}
