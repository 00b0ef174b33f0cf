package dev.mhr.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises the maximum value of the generic.max_health attribute to at least 100000.
 *
 * <p>This changes the shared generic attribute's maximum value for all entities.
 */
@Mixin(RangedAttribute.class)
public abstract class HealthAttributeLimitMixin {
    @Shadow
    @Final
    @Mutable
    private double f_22308_;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void mhr$healthCeiling(String descriptionId, double defaultValue,
            double minimumValue, double maximumValue, CallbackInfo ci) {
        if ("attribute.name.generic.max_health".equals(descriptionId)) {
            // Math.max keeps any maximum already above 100000.
            this.f_22308_ = Math.max(this.f_22308_, 100000.0D);
        }
    }
}
