/*
 * Decides whether a trap reaches a target and tries to hold it there. CaptureTarget
 * implementations handle both the contact and the hold themselves, and KhezuEntity handles the
 * hold through its hunt field. Any other mob gets a sweep check for contact and, if the control
 * rules allow it, a 100-tick PARALYSIS effect.
 */
package dev.mhr.hunting;

import dev.mhr.Mhr;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.entity.KhezuEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class HuntTraps {
    public static boolean contact(LivingEntity target, Vec3 center, double radius) {
        if (target instanceof CaptureTarget c) return c.captureContact(center, radius);
        // The sweep starts and ends at center, so it tests the target against a single point and
        // radius rather than along a path.
        return CombatQueries.sweep(target, center, center, radius).isPresent();
    }

    public static boolean apply(LivingEntity target, ServerPlayer owner) {
        // These refusals run before any dispatch, so KhezuEntity and CaptureTarget hooks never see
        // a target that StatusEngine protects from control.
        if (!target.m_6084_() || target.m_9236_().f_46443_ || StatusEngine.protectedFromControl(target)) return false;
        if (target instanceof KhezuEntity khezu) return khezu.hunt.trap(owner);
        if (target instanceof CaptureTarget c) return c.trap(owner);
        // Plain mobs must also pass both ControlEffects checks, and the two listed entity types
        // are refused outright; the result is whatever m_7292_ reports.
        if (ControlEffects.immune(target) || !ControlEffects.eligible(target)
                || target.m_6095_() == EntityType.f_20565_ || target.m_6095_() == EntityType.f_20496_) return false;
        return target.m_7292_(new MobEffectInstance(Mhr.PARALYSIS.get(), 100, 0));
    }

    private HuntTraps() {}
}
