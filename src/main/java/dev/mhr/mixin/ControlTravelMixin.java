package dev.mhr.mixin;

import dev.mhr.combat.ControlEffects;
import dev.mhr.entity.ai.MonsterEnvironment;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two small hooks at the top of {@code travel}:
 * <ul>
 *   <li>mobs may take over their own travel in shallow water.</li>
 *   <li>controlled entities get no movement input.</li>
 * </ul>
 */
@Mixin(LivingEntity.class)
public abstract class ControlTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void mhr$shallowWater(Vec3 input, CallbackInfo ci) {
        // When the shallow-water travel has moved the mob itself, vanilla travel is skipped.
        if ((Object) this instanceof Mob mob && MonsterEnvironment.landWaterTravel(mob, input)) ci.cancel();
    }

    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 mhr$controlInput(Vec3 input) {
        // Zero input stops self-driven movement, while existing motion still goes through travel.
        return ControlEffects.controlled((LivingEntity) (Object) this) ? Vec3.f_82478_ : input;
    }
}
