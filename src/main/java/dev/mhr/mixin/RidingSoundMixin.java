/*
 * Sound sources are updated from the position RidingCamera.soundPosition gives for the camera
 * instead of the camera's own position. Moving the view for a mount therefore does not move where
 * sounds are heard.
 */
package dev.mhr.mixin;

import dev.mhr.client.RidingCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(SoundEngine.class)
public abstract class RidingSoundMixin {
    // The listener stays at the rider's eyes while the camera frames the mount.
    @Redirect(method = "updateSource", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getPosition()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 mhr$riderEars(Camera camera) {
        // The camera passed in is the one the redirected call would have read.
        return RidingCamera.soundPosition(camera);
    }
}
