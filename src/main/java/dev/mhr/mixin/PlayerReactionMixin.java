/*
 * Resets and reposes player models for riding, carving, knockdown and roar stun, and moves the
 * held item with a bent arm. For a player, the head of setupAnim resets the listed parts if one of
 * these states holds now or held last frame. The tail records the current state in mhr$posed and
 * then calls PlayerReactions.apply. The check is on the entity, so a humanoid model drawing a
 * non-player is never reset here.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.Mhr;
import dev.mhr.client.LimbBend;
import dev.mhr.client.PlayerReactions;
import dev.mhr.client.RiderPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class PlayerReactionMixin {
    /**
     * Holds last frame's state, so the frame after a reaction ends still restores the default
     * poses.
     */
    @Unique
    private boolean mhr$posed;

    /** Moves the held item along with the bent arm of a humanoid model. */
    @Inject(method = "translateToHand", at = @At("TAIL"))
    private void mhr$heldItem(HumanoidArm arm, PoseStack pose, CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        LimbBend.hand(arm == HumanoidArm.LEFT ? model.f_102812_
                : model.f_102811_, pose);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"))
    private void mhr$reset(LivingEntity entity, float limbSwing, float limbAmount,
            float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        // Uses the same conditions as the tail, plus mhr$posed.
        if (entity instanceof Player
                && (this.mhr$posed || RiderPose.active(entity) || entity.m_21023_(Mhr.CARVING.get())
                || entity.m_21023_(Mhr.KNOCKDOWN.get())
                || entity.m_21023_(Mhr.ROAR_STUN.get()))) {
            HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
            // These are the same seven parts the other setupAnim mixins reset.
            ModelPart[] parts = {model.f_102808_, model.f_102809_, model.f_102810_,
                    model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_};
            for (ModelPart part : parts) { part.m_233569_(); }
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void mhr$reaction(LivingEntity entity, float limbSwing, float limbAmount,
            float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        this.mhr$posed = entity instanceof Player
                && (RiderPose.active(entity) || entity.m_21023_(Mhr.CARVING.get())
                || entity.m_21023_(Mhr.KNOCKDOWN.get())
                || entity.m_21023_(Mhr.ROAR_STUN.get()));
        // Called for every entity, player or not; any filtering is left to PlayerReactions.
        PlayerReactions.apply((HumanoidModel<?>) (Object) this, entity);
    }
}
