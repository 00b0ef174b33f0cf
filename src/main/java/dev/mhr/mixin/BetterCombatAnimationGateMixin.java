/*
 * Both Better Combat hooks pass through one gate, so one blocked check decides both the per-tick
 * animation update and the start of a new attack animation.
 */
package dev.mhr.mixin;

import dev.mhr.compat.bettercombat.HunterCombatClient;
import dev.mhr.compat.bettercombat.HunterCombatState;

import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Better Combat's per-tick and attack animation hooks on the client player while the
 * hunter combat state blocks attacks, silencing any animation already running.
 */
@Mixin(value = AbstractClientPlayer.class, priority = 900)
public abstract class BetterCombatAnimationGateMixin {

    /**
     * The target is named without remapping because it is not a game method. Another mixin adds it
     * to the class.
     */
    @Dynamic("Added by Better Combat 1.9.0's higher-priority mixin")
    @Inject(method = "updateAnimationsOnTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void mhr$controlPose(CallbackInfo ci) {
        gate(ci);
    }

    @Dynamic("Added by Better Combat 1.9.0's higher-priority mixin")
    @Inject(method = "playAttackAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private void mhr$controlAttack(String name, AnimatedHand hand, float length, float upswing, CallbackInfo ci) {
        gate(ci);
    }

    /**
     * Silences first and then cancels at HEAD, so the hooked method body never runs while blocked.
     * When not blocked, nothing is touched.
     */
    @Unique
    private void gate(CallbackInfo ci) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        if (HunterCombatState.blocked(player)) {
            HunterCombatClient.silence(player);
            ci.cancel();
        }
    }
}
