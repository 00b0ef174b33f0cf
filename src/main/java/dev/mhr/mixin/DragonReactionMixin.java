/*
 * While ControlEffects reports the dragon as controlled, the dragon's own aiStep is replaced by
 * the Mob version. The mixin then moves the dragon's parts by the same offset as the body and
 * keeps its 64-slot yaw and height history going.
 */
package dev.mhr.mixin;

import dev.mhr.combat.ControlEffects;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderDragon.class)
public abstract class DragonReactionMixin extends Mob {
    protected DragonReactionMixin(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** While controlled, runs the plain mob physics instead of the dragon's own aiStep. */
    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void mhr$reactionPhysics(CallbackInfo ci) {
        // Returns early when not controlled, leaving the dragon's normal behaviour untouched.
        if (!ControlEffects.controlled(this)) return;
        EnderDragon dragon = (EnderDragon) (Object) this;
        Vec3 before = m_20182_();
        // f_19794_ is forced to false only around the super call, and finally restores it even if
        // that call throws.
        boolean old = f_19794_;
        try {
            f_19794_ = false;
            // Extending Mob is what lets this reach Mob's implementation rather than the dragon's.
            super.m_8107_();
        } finally { f_19794_ = old; }
        Vec3 movement = m_20182_().m_82546_(before);
        for (EnderDragonPart part : dragon.m_31156_()) {
            // Each part's previous-position fields are set to its current position before it is
            // shifted. For example, a body that moved (0, -0.5, 0) moves every part by the same
            // amount.
            part.f_19790_ = part.f_19854_ = part.m_20185_();
            part.f_19791_ = part.f_19855_ = part.m_20186_();
            part.f_19792_ = part.f_19856_ = part.m_20189_();
            part.m_146884_(part.m_20182_().m_82549_(movement));
        }
        // Seed the position history on first use, then record this tick's sample.
        if (dragon.f_31093_ < 0) for (double[] sample : dragon.f_31092_) {
            sample[0] = m_146908_(); sample[1] = m_20186_();
        }
        // The addition binds before the mask, so the index goes from -1 to 0 the first time, and
        // from 63 back to 0, staying in 0..63.
        dragon.f_31093_ = dragon.f_31093_ + 1 & 63;
        dragon.f_31092_[dragon.f_31093_][0] = m_146908_();
        dragon.f_31092_[dragon.f_31093_][1] = m_20186_();
        // Cancels so the dragon's own aiStep body does not also run this tick.
        ci.cancel();
    }
}
