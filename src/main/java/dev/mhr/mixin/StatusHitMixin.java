/*
 * Brackets server-side hurt calls on living entities with AttackContext. begin gets the entity and
 * damage source before vanilla runs, and end gets hurt's boolean result at each return. Both hooks
 * skip worlds where f_46443_ is true, so begin and end are only ever called together on the same
 * side.
 */
package dev.mhr.mixin;

import dev.mhr.combat.AttackContext;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class StatusHitMixin{
    @Inject(method="hurt", at=@At("HEAD"))
    private void mhr$begin(DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci){
        LivingEntity entity=(LivingEntity)(Object)this;
        if(!entity.m_9236_().f_46443_) AttackContext.begin(entity,source);
    }
    @Inject(method="hurt", at=@At("RETURN"))
    private void mhr$end(DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci){
        LivingEntity entity=(LivingEntity)(Object)this;
        // RETURN fires at every return point of hurt, so each begin is followed by one end
        // whichever branch returned.
        if(!entity.m_9236_().f_46443_) AttackContext.end(entity,ci.getReturnValue());
    }
}
