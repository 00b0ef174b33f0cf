/*
 * Lets WeaponSelectionClient.scroll take over hotbar scrolling in Inventory.swapPaint. When it
 * returns true the vanilla slot change is cancelled; otherwise vanilla scrolls with the same
 * delta.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.action.client.WeaponSelectionClient;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class WeaponHotbarScrollMixin{
    @Inject(method="swapPaint", at=@At("HEAD"), cancellable=true)
    private void mhr$scroll(double delta, CallbackInfo ci){
        if(WeaponSelectionClient.scroll((Inventory)(Object)this,delta)) ci.cancel();
    }
}
