/*
 * Wraps GameRenderer.pick so ValstraxPicking.beginView(partial) runs before the pick and endView
 * runs at each return. Picking therefore works against whatever view state beginView sets up for
 * that partial tick.
 */
package dev.mhr.mixin;

import dev.mhr.creature.valstrax.combat.ValstraxPicking;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class ValstraxCameraPickMixin{
    @Inject(method="pick", at=@At("HEAD"))
    private void mhr$beginPosePick(float partial, CallbackInfo ci){
        ValstraxPicking.beginView(partial);
    }

    @Inject(method="pick", at=@At("RETURN"))
    private void mhr$endPosePick(float partial, CallbackInfo ci){
        ValstraxPicking.endView();
    }
}
