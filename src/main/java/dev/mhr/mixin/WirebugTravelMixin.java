/*
 * Intercepts LivingEntity.travel for players only; other entities pass through both hooks
 * unchanged. At the start of travel, Wirebugs.beforeTravel runs, and the movement input argument
 * is replaced by Vec3.f_82478_ while Wirebugs.busy reports the player as wire-controlled.
 */
package dev.mhr.mixin;

import dev.mhr.wirebug.Wirebugs;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arrest all ordinary locomotion before Minecraft advances a wire-owned
 * player.
 */
@Mixin(LivingEntity.class)
public abstract class WirebugTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"))
    private void mhr$wireVelocity(Vec3 input, CallbackInfo ci) {
        if ((Object) this instanceof Player player) {
            // Runs at the start of travel, before any of the method's own movement code.
            Wirebugs.beforeTravel(player);
        }
    }

    @ModifyVariable(
            method = "travel",
            at = @At("HEAD"), argsOnly = true)
    private Vec3 mhr$wireInput(Vec3 input) {
        // Checked on every call, so the player's own input is passed through again as soon as busy
        // turns false.
        return (Object) this instanceof Player player && Wirebugs.busy(player)
                ? Vec3.f_82478_ : input;
    }
}
