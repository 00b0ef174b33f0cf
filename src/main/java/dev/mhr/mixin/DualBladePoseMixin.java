/*
 * Coordinates a reset at the start of setupAnim with the dual pose at its end. A flag on the model
 * instance makes the reset run one more time after the pose stops, so parts don't keep the last
 * dual pose.
 */
package dev.mhr.mixin;

import dev.mhr.weapon.dual.client.DualPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Humanoid posing for dual blades: resets the model parts before setup while the dual pose is or
 * was active, then applies the dual pose after setup.
 */
@Mixin(value = HumanoidModel.class, priority = 800)
public abstract class DualBladePoseMixin {
    /**
     * Held per model instance, not per entity: it records whether the last entity set up with this
     * model was dual-posed.
     */
    @Unique
    private boolean mhr$dualPosed;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"))
    private void mhr$resetDual(LivingEntity e, float limbSwing, float limbSwingAmount,
                               float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Skipped only when neither the last setup nor this entity uses the dual pose, so plain
        // models pay nothing.
        if (!mhr$dualPosed && !DualPose.active(e)) return;
        HumanoidModel<?> m = (HumanoidModel<?>) (Object) this;
        for (ModelPart p : new ModelPart[]{m.f_102808_, m.f_102809_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_}) p.m_233569_();
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void mhr$poseDual(LivingEntity e, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Recorded before apply so the next setup knows whether a reset is needed.
        mhr$dualPosed = DualPose.active(e);
        DualPose.apply((HumanoidModel<?>) (Object) this, e);
    }
}
