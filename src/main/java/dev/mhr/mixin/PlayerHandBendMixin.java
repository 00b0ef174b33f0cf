/*
 * After PlayerModel.translateToHand has placed the pose at a hand, LimbBend.hand adjusts it for
 * that arm's part: f_102812_ for the left arm and f_102811_ otherwise.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.client.LimbBend;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves the held item along with the bent arm of a player model. */
@Mixin(PlayerModel.class)
public abstract class PlayerHandBendMixin {
    @Inject(method = "translateToHand", at = @At("TAIL"))
    private void mhr$playerHand(HumanoidArm arm, PoseStack pose, CallbackInfo ci) {
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        // HumanoidArm has only LEFT and RIGHT, so anything not LEFT is the right arm.
        LimbBend.hand(arm == HumanoidArm.LEFT ? model.f_102812_
                : model.f_102811_, pose);
    }
}
