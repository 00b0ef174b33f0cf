/*
 * Moves where the camera starts during Camera.setup. Right after setup sets the position, the
 * injection replaces it with RidingCamera's pivot for the entity when there is one. The distance
 * handed to the zoom call is then passed through RidingCamera.distance, so the pull-back is
 * measured from that pivot.
 */
package dev.mhr.mixin;

import dev.mhr.client.RidingCamera;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class RidingCameraMixin {
    @Shadow protected abstract void m_90581_(Vec3 position);

    // setup starts from the rider's eye anchor instead of the eyes, then zooms out by the ride's distance.
    @Inject(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V", shift = At.Shift.AFTER))
    private void mhr$ridePivot(
            BlockGetter level, Entity entity, boolean thirdPerson, boolean inverseView, float partialTick, CallbackInfo ci
    ) {
        // A null pivot leaves the position that setup just set untouched.
        Vec3 pivot = RidingCamera.pivot(entity, partialTick);
        if (pivot != null) m_90581_(pivot);
    }

    /**
     * This changes the argument before the zoom call runs, so the value RidingCamera returns is
     * the one that call sees. The AFTER shift on the injection above places the pivot before this
     * point.
     */
    @ModifyArg(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(D)D"))
    private double mhr$rideDistance(double distance) {
        return RidingCamera.distance(distance);
    }
}
