/*
 * Feeds the first-person arm renderer a swing progress taken from BounceVisual instead of the
 * vanilla value, for the main hand only. The value is swapped at the head of renderArmWithItem, so
 * everything that method derives from the swing progress follows the rebound.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.equipment.client.BounceVisual;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Replaces the main hand's first-person swing progress with the rebound progress.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class HunterArtsBounceSwingMixin {
    /**
     * ordinal 2 selects the third float parameter, the one after the hand, and argsOnly limits the
     * lookup to the method's parameters.
     */
    @ModifyVariable(
            method = "renderArmWithItem",
            at = @At("HEAD"),
            ordinal = 2,
            argsOnly = true)
    private float hunterarts$rebound(float swingProgress,
            AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
            float equipProgress, ItemStack stack, float handHeight, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        // The off hand keeps its unmodified value.
        return hand == InteractionHand.MAIN_HAND
                ? BounceVisual.progress(player, swingProgress, partialTick)
                : swingProgress;
    }
}
