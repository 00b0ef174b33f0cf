package dev.mhr.mixin;

import dev.mhr.animation.client.HumanoidRigRenderer;
import dev.mhr.animation.client.HunterAnimationCompatibility;
import dev.mhr.animation.client.HunterAnimator;
import dev.mhr.equipment.client.SharpenPose;
import dev.mhr.weapon.action.client.ActionPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies hunter animations to humanoid models after vanilla has assigned the normal poses.
 */
@Mixin(value = HumanoidModel.class, priority = 800)
public abstract class HunterAnimationMixin {
    /**
     * Whether this model instance was animated on its previous setupAnim call. One model can
     * render many entities, so this tracks the model, not the entity.
     */
    @Unique
    private boolean mhr$animated;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"))
    private void mhr$resetRig(LivingEntity entity, float limbSwing, float limbAmount,
            float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // Rig and action-pose state is cleared on every call, animated or not.
        HumanoidRigRenderer.clear(model);
        ActionPose.clear(model);
        if (((Object) this) instanceof PlayerModel<?> player) SharpenPose.reset(player);
        // Restore the default part poses so a model animated last time does not keep a stale pose.
        if (this.mhr$animated
                || HunterAnimator.owner(entity) != HunterAnimator.Owner.NONE) {
            // The flag makes the parts reset once more on the call after animation stops, when
            // owner() already returns NONE.
            for (ModelPart part : new ModelPart[]{model.f_102808_, model.f_102809_, model.f_102810_,
                    model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_}) {
                part.m_233569_();
            }
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void mhr$animate(LivingEntity entity, float limbSwing, float limbAmount,
            float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        HunterAnimator.Owner owner = HunterAnimator.owner(entity);
        // Recorded before the PlayerModel return so player models still get their parts reset on
        // the next call.
        this.mhr$animated = owner != HunterAnimator.Owner.NONE;
        // Player models are posed by HunterAnimationCompatibility.finish, which also moves the
        // hat, jacket, sleeves and trousers with their parts.
        if (((Object) this) instanceof PlayerModel<?> player) {
            HunterAnimationCompatibility.finish(player, entity);
            // A sharpening player (seen in third person) blends the sharpening motion over that pose.
            SharpenPose.apply(player, entity, ageInTicks - entity.f_19797_);
            return;
        }
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        HunterAnimator.apply(model, entity, owner);
    }
}
