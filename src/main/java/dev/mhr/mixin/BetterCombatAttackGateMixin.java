package dev.mhr.mixin;

import dev.mhr.compat.bettercombat.HunterCombatState;

import net.bettercombat.api.AttackHand;
import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Better Combat see no current attack while the hunter combat state blocks the player.
 */
@Mixin(value = PlayerAttackHelper.class, remap = false)
public abstract class BetterCombatAttackGateMixin {

    /** Returning null here means no attack is started for a blocked player. */
    @Inject(method = "getCurrentAttack", at = @At("HEAD"), cancellable = true)
    private static void mhr$controlled(Player player, int combo, CallbackInfoReturnable<AttackHand> cir) {
        // Runs before Better Combat's own lookup, so a blocked player gets no attack whatever the
        // combo count.
        if (HunterCombatState.blocked(player)) cir.setReturnValue(null);
    }
}
