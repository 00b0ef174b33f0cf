/*
 * Cancels releaseUsingItem before it runs while QuickItemClient.using() is true, so the client
 * keeps using the held item instead of releasing it; otherwise vanilla release proceeds.
 */
package dev.mhr.mixin;

import dev.mhr.equipment.client.QuickItemClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class QuickUseMixin {
    @Inject(method = "releaseUsingItem", at = @At("HEAD"), cancellable = true)
    private void hunterarts$hold(Player player, CallbackInfo ci){
        if(QuickItemClient.using()) ci.cancel();
    }
}
