/*
 * Steers player movement during a hunter roll. At the start of travel, HunterRoll.beforeTravel
 * runs for every player. While HunterRoll.active reports a roll, the input passed to travel is
 * replaced with Vec3.f_82478_.
 */
package dev.mhr.mixin;

import dev.mhr.dodge.HunterRoll;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class HunterRollTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"))
    private void mhr$rollVelocity(Vec3 input, CallbackInfo ci) {
        if (((Object) this) instanceof Player player) {
            HunterRoll.beforeTravel(player);
        }
    }

    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 mhr$rollInput(Vec3 input) {
        // Other entities, and players who are not rolling, keep their input.
        return ((Object) this) instanceof Player player
                && HunterRoll.active(player)
                ? Vec3.f_82478_
                : input;
    }
}
