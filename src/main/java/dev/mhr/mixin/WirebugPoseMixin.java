/*
 * Hooks both ends of HumanoidModel.setupAnim so a Wirebug pose can replace the vanilla animation
 * for wire-active entities. At the head, m_233569_ is called on seven model parts whenever the
 * entity is wire-active or the previous call on this model ended posed. At the tail, the posed
 * flag is recorded and WirebugPose.apply runs on the model.
 */
package dev.mhr.mixin;

import dev.mhr.wirebug.client.WirebugPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Resets and applies the Wirebug pose on humanoid models. */
@Mixin(value = HumanoidModel.class, priority = 900)
public abstract class WirebugPoseMixin {
    /**
     * Per model instance, not per entity: it records whether the last setupAnim on this model saw
     * a wire-active entity, so the next call still resets the parts after the pose ends.
     */
    @Unique private boolean mhr$wirePosed;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"))
    private void mhr$wireReset(LivingEntity e, float p, float s, float age, float y, float x, CallbackInfo ci) {
        // With neither the flag nor the current state set, the parts are left as vanilla animation
        // produced them.
        if (!this.mhr$wirePosed && !WirebugPose.active(e)) return;
        HumanoidModel<?> m = (HumanoidModel<?>) (Object) this;
        for (ModelPart p2 : new ModelPart[]{m.f_102808_, m.f_102809_, m.f_102810_, m.f_102812_,
                m.f_102811_, m.f_102814_, m.f_102813_}) p2.m_233569_();
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void mhr$wirePose(LivingEntity e, float p, float s, float age, float y, float x, CallbackInfo ci) {
        // Set before apply, so that even if the entity stops being wire-active by the next call,
        // that call's head reset still undoes this pose once.
        this.mhr$wirePosed = WirebugPose.active(e);
        WirebugPose.apply((HumanoidModel<?>) (Object) this, e);
    }
}
