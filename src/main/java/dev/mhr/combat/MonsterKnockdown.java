/*
 * Keeps a monster knockdown meter in a compound of the target's persistent data. receive adds
 * reaction points under global and per-source cooldowns, hunterStagger counts repeated staggers on
 * one part, and either one calls begin at its threshold; begin marks Active only when the monster
 * enters its native knockdown pose. tick decays an idle meter and ends an active knockdown.
 * afterNativeTick runs observeNativeDown first, so recovery windows block buildup through
 * protectedFromBuildup.
 */
package dev.mhr.combat;

import dev.mhr.Mhr;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class MonsterKnockdown {
    private static final String KEY = "MhrMonsterKnockdown";
    private static CompoundTag state(LivingEntity target) {
        CompoundTag root = target.getPersistentData(); if (!root.m_128425_(KEY, 10)) root.m_128365_(KEY, new CompoundTag()); return root.m_128469_(KEY);
    }
    public static boolean active(LivingEntity target) {
        return ControlEffects.immune(target) && target.getPersistentData().m_128469_(KEY).m_128471_("Active");
    }
    public static float value(LivingEntity target) { return target.getPersistentData().m_128469_(KEY).m_128457_("Value"); }
    public static float points(HitReaction reaction) {
        return switch (reaction) { case FLINCH, KNOCKBACK -> 0; case TRIP -> 3; case QUICK_FLIGHT -> 8; case FLIGHT -> 15; case SLAM -> 20; case LAUNCH -> 25; };
    }
    public static boolean receive(LivingEntity target, LivingEntity source, HitReaction reaction) {
        if (!ControlEffects.immune(target) || !ControlEffects.immune(source) || target.m_9236_().f_46443_ || !ControlEffects.canAffect(source, target)) return false;
        if (active(target) || points(reaction) <= 0) return false; CompoundTag data = state(target); long now = target.m_9236_().m_46467_();
        // The shared NextImpact gap of 20 is checked before any per-source entry is touched, so a
        // refused hit records nothing.
        if (protectedFromBuildup(target) || now < data.m_128454_("NextImpact")) return false; CompoundTag sources = data.m_128469_("Sources");
        // Expired entries are pruned over a copy of the key set, then a source still inside its 30
        // window is refused.
        for (String key : List.copyOf(sources.m_128431_())) if (sources.m_128454_(key) <= now) sources.m_128473_(key); String id = source.m_20148_().toString(); if (sources.m_128441_(id)) return false;
        sources.m_128356_(id, now + 30); data.m_128365_("Sources", sources); data.m_128356_("NextImpact", now + 20); data.m_128356_("LastHit", now);
        // The threshold rises by 25 per topple, capped at four topples: it is 100 with none and
        // 200 after four. With no topples, four LAUNCH hits of 25 fill it. Value is clamped to the
        // threshold.
        float threshold = 100 * (1 + 0.25f * Math.min(4, data.m_128451_("Topples"))); float value = Math.min(threshold, value(target) + points(reaction)); data.m_128350_("Value", value);
        if (value >= threshold) begin(target); return true;
    }
    public static boolean protectedFromBuildup(LivingEntity target) {
        CompoundTag data = state(target); RideController ride = RideControllers.of(target);
        return (ride != null && ride.controlled()) || StatusEngine.protectedFromControl(target) || active(target)
            || target instanceof MonsterCombatant monster && monster.nativeKnockdownPose() || data.m_128471_("NativeDown")
            || target.m_9236_().m_46467_() < data.m_128454_("RecoveryUntil");
    }

    public static boolean hunterStagger(LivingEntity target, int part, boolean loadBearing) {
        if (!ControlEffects.immune(target) || !target.m_6084_() || !loadBearing || protectedFromBuildup(target) || target.m_9236_().f_46443_) return false;
        CompoundTag data = state(target); long now = target.m_9236_().m_46467_(); String key = "HunterPart" + part;
        // A hit more than 600 after that part's previous one restarts the count at 1.
        int count = now - data.m_128454_(key + "At") > 600 ? 1 : data.m_128451_(key) + 1;
        data.m_128356_(key + "At", now); data.m_128405_(key, count);
        // This needs 3 staggers with no topples and 5 after two or more.
        return count >= 3 + Math.min(2, data.m_128451_("Topples")) && begin(target);
    }

    private static void clearBuildup(CompoundTag data) {
        data.m_128350_("Value", 0); data.m_128473_("Sources");
        for (String key : List.copyOf(data.m_128431_())) if (key.startsWith("HunterPart")) data.m_128473_(key);
    }
    public static boolean mountedTopple(LivingEntity source, LivingEntity target) {
        if (target.m_9236_().f_46443_ || !ControlEffects.canAffect(source, target)) return false;
        RideController ride = RideControllers.of(target); if (ride != null && ride.controlled()) return false;
        // A monster that is already down counts as success without restarting. Other entities get
        // a 60 KNOCKDOWN effect unless they are already knocked down or launched.
        if (target instanceof MonsterCombatant monster) { if (active(target) || monster.nativeKnockdownPose()) return true; if (StatusEngine.protectedFromControl(target)) return false; return begin(target); }
        if (target.m_21023_(Mhr.KNOCKDOWN.get()) || target.m_21023_(Mhr.LAUNCHED.get())) return true;
        return ControlEffects.addReaction(target, new MobEffectInstance(Mhr.KNOCKDOWN.get(), 60), source);
    }
    private static boolean begin(LivingEntity target) {
        MonsterCombatant monster = (MonsterCombatant) target; monster.beginMonsterKnockdown();
        // If the native pose does not start, nothing is cleared, so a full meter stays at its
        // threshold and the next accepted hit tries again.
        if (!monster.nativeKnockdownPose()) return false; CompoundTag data = state(target); clearBuildup(data); data.m_128379_("Active", true);
        data.m_128356_("Started", target.m_9236_().m_46467_()); data.m_128405_("Topples", Math.min(4, data.m_128451_("Topples") + 1)); return true;
    }
    public static void observeNativeDown(LivingEntity target, boolean down) {
        if (target.m_9236_().f_46443_) return; CompoundTag data = state(target);
        // This runs on each down call and on the first call after the down ends, so the 160 window
        // counts from the end of the down.
        if (down || data.m_128471_("NativeDown")) { clearBuildup(data); data.m_128356_("RecoveryUntil", target.m_9236_().m_46467_() + 160); }
        data.m_128379_("NativeDown", down);
    }
    public static void afterNativeTick(Mob target) { observeNativeDown(target, ((MonsterCombatant) target).nativeKnockdownPose()); tick(target); }
    public static boolean tick(Mob target) {
        if (target.m_9236_().f_46443_) return false; CompoundTag data = state(target); long now = target.m_9236_().m_46467_();
        if (!active(target)) {
            // Idle decay: once 100 has passed since LastHit, Value drops by 5 whenever now is a
            // multiple of 20, so a Value of 40 empties in eight steps.
            if (value(target) > 0 && now - data.m_128454_("LastHit") >= 100 && now % 20 == 0) data.m_128350_("Value", Math.max(0, value(target) - 5));
            return false;
        }
        // When tickMonsterKnockdown stops holding or the first check fails, Active clears and a
        // 160 recovery starts; intent is still stopped on that call.
        boolean held = target.m_6084_() && ((MonsterCombatant) target).tickMonsterKnockdown(); if (!held) { data.m_128379_("Active", false); data.m_128356_("RecoveryUntil", now + 160); }
        MobReactions.stopIntent(target); return true;
    }
    private MonsterKnockdown() {}
}
