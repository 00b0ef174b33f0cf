/*
 * Applies the bear's roar as a stun to nearby living entities each time pulse is called on the
 * server, unless its control is locked or it is ridden. Candidates come from a cube around the
 * eyes and are kept only if they can be affected, are not immune, are within a 12-block sphere and
 * have a clear line from eye to eye. ArmorSkills may shorten the 40-tick base duration or cancel
 * the stun entirely.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.Mhr;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.ControlEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class ArzurosRoar {
    static final int TICKS = 40;
    static final double RANGE = 12.0D;

    private ArzurosRoar() {}

    static void pulse(ArzurosEntity source) {
        if (source.m_9236_().f_46443_ || source.controlLocked() || source.rideState() != 0) return;
        Vec3 origin = source.m_146892_();
        for (LivingEntity target : source.m_9236_().m_45976_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(RANGE))) {
            if (!ControlEffects.canAffect(source, target) || ControlEffects.immune(target)) continue;
            if (target.m_146892_().m_82557_(origin) > RANGE * RANGE) continue;
            if (source.m_9236_().m_45547_(new ClipContext(origin, target.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).m_6662_()
                            != HitResult.Type.MISS) continue;
            // A result of zero or less means the armor skill fully blocks the roar for this
            // target.
            int ticks = ArmorSkills.roarTicks(target, ArmorSkills.Roar.WEAK, TICKS);
            if (ticks <= 0) continue;
            MobEffectInstance effect = new MobEffectInstance(Mhr.ROAR_STUN.get(), ticks,
                    0, false, false, true);
            // Force the stun only when the target accepts it but the normal add was refused.
            if (target.m_7301_(effect) && !target.m_147207_(effect, source)) target.m_147215_(effect, source);
        }
    }
}
