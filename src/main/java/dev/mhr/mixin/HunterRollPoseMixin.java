/*
 * Resets and reposes humanoid model parts around vanilla's setupAnim for rolling entities. The
 * head hook resets the listed parts when a roll is active now or was applied last frame. The tail
 * hook records whether a roll is active and hands the model to RollPose.apply.
 */
package dev.mhr.mixin;

import dev.mhr.dodge.client.RollPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the roll pose after vanilla movement animation, restoring the default part poses
 * before and after a roll.
 */
@Mixin(value = HumanoidModel.class, priority = 850)
public abstract class HunterRollPoseMixin {
    /**
     * Carries the previous frame's roll state from the tail hook to the next head hook, so the
     * first frame after a roll ends still gets its parts reset.
     */
    @Unique
    private boolean mhr$rollPosed;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"))
    private void mhr$rollReset(LivingEntity entity, float limbSwing, float limbAmount,
            float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        if (this.mhr$rollPosed || RollPose.active(entity)) {
            HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
            for (ModelPart part : new ModelPart[]{model.f_102808_, model.f_102809_, model.f_102810_,
                    model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_}) {
                part.m_233569_();
            }
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void mhr$rollPose(LivingEntity entity, float limbSwing, float limbAmount,
            float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        this.mhr$rollPosed = RollPose.active(entity);
        // Called every frame, roll or not; whether to pose anything is left to RollPose.
        RollPose.apply((HumanoidModel<?>) (Object) this, entity);
    }
}
