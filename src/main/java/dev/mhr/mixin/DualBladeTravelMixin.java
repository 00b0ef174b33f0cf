/*
 * Before each travel step of a player, lets DualBlades and HunterActions prepare, then scales the
 * movement input by the factor of whichever weapon is equipped.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.dual.DualBlades;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class DualBladeTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"))
    private void mhr$dualTravel(Vec3 input, CallbackInfo ci) {
        // Non-player entities are left alone. DualBlades prepares before HunterActions.
        if ((Object) this instanceof Player p) { DualBlades.beforeTravel(p); HunterActions.beforeTravel(p); }
    }

    // Scales a player's movement input by the equipped weapon's movement factor.
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 mhr$dualInput(Vec3 input) {
        // DualBlades wins if both report equipped, and with neither equipped the factor is 1.0.
        // For example, a scale of 0.5 turns input (0, 0, 0.98) into (0, 0, 0.49).
        if ((Object) this instanceof Player p)
            return input.m_82490_(DualBlades.equipped(p) ? DualBlades.movementScale(p) :
                    HunterActions.equipped(p) ? HunterActions.movementScale(p) : 1.0);
        return input;
    }
}
