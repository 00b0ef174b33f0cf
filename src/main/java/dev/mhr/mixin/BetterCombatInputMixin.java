package dev.mhr.mixin;

import dev.mhr.compat.bettercombat.HunterCombatClient;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.wirebug.Wirebugs;
import dev.mhr.wirebug.client.WirebugClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client input side of the attack control: stops block breaking while wirebug aiming or busy,
 * and cancels attack presses while combat is blocked or the wirebug is being aimed.
 */
@Mixin(value = Minecraft.class, priority = 1100)
public abstract class BetterCombatInputMixin {

    /** Stops any local block breaking and skips the held-attack handling. */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void mhr$wireStopMining(boolean held, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Without a local player, vanilla handling goes on untouched.
        if (p == null) return;
        if (WirebugClient.aiming() || Wirebugs.busy(p)) {
            // The game mode is checked on its own; the cancel still happens when it is null.
            if (mc.f_91072_ != null) mc.f_91072_.m_105276_();
            ci.cancel();
        }
    }

    /** Interrupts pending hunter combat input at the start of every client tick. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void mhr$stopBeforeSwingTick(CallbackInfo ci) {
        // Runs on every tick whatever the state, ahead of the tick's own input handling.
        HunterCombatClient.interrupt();
    }

    /** Cancels an attack press before it starts while combat is blocked or the wirebug is aimed. */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void mhr$blockAttack(CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        // Only aiming stops presses here; a busy wirebug stops held attacks but not a fresh press.
        if (HunterCombatState.blocked(p) || WirebugClient.aiming()) {
            HunterCombatClient.interrupt();
            // False reports to the caller that no attack happened.
            cir.setReturnValue(false);
        }
    }
}
