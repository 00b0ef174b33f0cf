/*
 * Hooks Better Combat's attack animation methods on AbstractClientPlayer, targeted by name with
 * remap off, to drive ValstraxWeaponGlow. The glow starts with the animation length once
 * playAttackAnimation finishes, and stops as soon as stopAttackAnimation begins.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.client.ValstraxWeaponGlow;

import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value=AbstractClientPlayer.class, priority=850)
public abstract class WeaponGlowAnimationMixin{
    @Inject(method="playAttackAnimation", at=@At("TAIL"), remap=false)
    @Dynamic("Added by Better Combat 1.9.0; both local and remote attack animations use this entry point")
    private void mhr$attackGlow(String name, AnimatedHand hand, float length, float upswing, CallbackInfo ci){
        // TAIL runs after Better Combat's own code in the method; only the player and length are
        // passed on.
        ValstraxWeaponGlow.attack((AbstractClientPlayer)(Object)this,length);
    }

    @Inject(method="stopAttackAnimation", at=@At("HEAD"), remap=false)
    @Dynamic("Added by Better Combat 1.9.0")
    private void mhr$stopGlow(float fade, CallbackInfo ci){
        // HEAD means the glow stops before Better Combat processes the fade.
        ValstraxWeaponGlow.stop((AbstractClientPlayer)(Object)this);
    }
}
