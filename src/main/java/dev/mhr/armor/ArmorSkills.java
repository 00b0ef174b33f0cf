/*
 * Turns the skill levels summed over worn HunterArmor pieces into gameplay effects through static
 * helpers and Forge events. refresh keeps two attack modifiers and the dragonheart effect in step,
 * and is called from the equipment, tick and damaged paths. Red health sits in persistent data:
 * damaged sets it and starts a 60-tick delay, tick heals it back in small steps and syncs it every
 * fifth tick, and other healing consumes it. While CreatureOnlyRuntime.ENABLED is set every skill
 * reads as level 0.
 */
package dev.mhr.armor;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.attributes.RiseAttribute;
import dev.mhr.creature.valstrax.combat.ValstraxDragonblight;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.RegistryObject;

public final class ArmorSkills {
    /**
     * Fixed modifier ids let refresh replace its own modifiers on each call instead of stacking
     * new ones.
     */
    private static final UUID BONUS = UUID.fromString("b6cadf28-e630-4993-a2d2-cb4c9c9a1e67"), DRAGON = UUID.fromString("e0ca3b54-efce-4d8f-979b-85d9fbef3a82");
    /**
     * NATURAL is per thread and true only while tick's own regeneration call runs, so heal can
     * tell that call apart from other healing.
     */
    private static final String RED = "MhrRecoverableHealth", DELAY = "MhrRecoverableDelay"; private static final ThreadLocal<Boolean> NATURAL = ThreadLocal.withInitial(() -> false);

    public static int level(LivingEntity e, String key, int cap) { return CreatureOnlyRuntime.ENABLED ? 0 : Math.min(cap, HunterArmor.skill(e, key)); }
    /**
     * Active once m_21223_() is at or below a share of m_21233_(): half at levels 1–2, 70% at 3–4,
     * 80% at 5; e.g. level 3 with m_21233_() of 20 activates at 14 or less.
     */
    public static boolean dragonheart(LivingEntity e) { int n = level(e, "dragonheart", 5); return n > 0 && e.m_21223_() <= e.m_21233_() * (n <= 2 ? .5F : n <= 4 ? .7F : .8F); }
    public static final RegistryObject<MobEffect> DRAGONHEART = CreatureOnlyRuntime.ENABLED ? null : Mhr.EFFECTS.register("dragonheart", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xC14255) {});
    public static void install() { MinecraftForge.EVENT_BUS.register(ArmorSkills.class); }

    public static int resistance(LivingEntity e, String type) {
        if (CreatureOnlyRuntime.ENABLED) return 0;
        // While dragonheart is active the armor's own value is replaced by 30 at level 1 and 50
        // above it.
        if (dragonheart(e)) return level(e, "dragonheart", 5) == 1 ? 30 : 50;
        return HunterArmor.resistance(e, type);
    }
    /** Positive resistance reduces damage; negative vulnerability increases it. */
    public static float elementMultiplier(LivingEntity e, String type) { return Mth.m_14036_(1.0F - resistance(e, type) / 100.0F, 0.2F, 2.0F); }
    public static boolean canElement(LivingEntity e, RiseAttribute type) { if (dragonheart(e)) return type == RiseAttribute.DRAGON; return !e.m_21023_(ValstraxDragonblight.EFFECT.get()); }
    public static boolean canStatus(LivingEntity e) { return !dragonheart(e) && !e.m_21023_(ValstraxDragonblight.EFFECT.get()); }

    /**
     * e.g. level 3 on base 10 gives 10 × 1.05 + 4 = 14.5, below the cap of max(16, 25) = 25; a
     * zero level or non-positive base passes through unchanged.
     */
    public static float thunder(LivingEntity e, float base) { int n = level(e, "thunder_attack", 5); if (n == 0 || base <= 0) return base; float value = base * new float[]{1, 1, 1.05F, 1.10F, 1.20F}[n - 1] + new float[]{2, 3, 4, 4, 4}[n - 1]; return Math.min(value, Math.max(base * 1.6F, base + 15)); }
    public static float focus(LivingEntity e) { return new float[]{1, 1.05F, 1.10F, 1.20F}[level(e, "focus", 3)]; }
    public static int chargeTicks(LivingEntity e, int ticks) { return Math.max(1, Math.round(ticks * new float[]{1, .95F, .90F, .85F}[level(e, "focus", 3)])); }
    public static float wallCost(LivingEntity e) { return new float[]{1, .75F, .5F, .5F}[level(e, "wall_runner", 3)]; }
    public static float stun(LivingEntity e) { return new float[]{1, 1.20F, 1.30F, 1.40F}[level(e, "slugger", 3)]; }
    public static int affinity(LivingEntity e, float meat) { return meat >= 45 ? new int[]{0, 15, 30, 50}[level(e, "weakness_exploit", 3)] : 0; }
    /**
     * Applies only at low sharpness, 2 or below, or 3 or below at level 3; level 1 gives 1.05 and
     * higher levels 1.10.
     */
    public static float bludgeoner(LivingEntity e, int sharpness) { int n = level(e, "bludgeoner", 3); return n > 0 && sharpness <= (n == 3 ? 3 : 2) ? (n == 1 ? 1.05F : 1.10F) : 1; }
    public static float mindsEye(LivingEntity e, float effectiveMeat) { int n = level(e, "minds_eye", 3); return effectiveMeat < 45 && n > 0 ? (n == 1 ? 1.10F : n == 2 ? 1.15F : 1.30F) : 1; }
    /** Level 2 and up always prevents bounce; level 1 prevents it half the time. */
    public static boolean preventsBounce(LivingEntity e) { int n = level(e, "minds_eye", 3); return n >= 2 || n == 1 && e.m_217043_().m_188499_(); }

    private static boolean abnormal(LivingEntity e) { return dragonheart(e) || e.m_21220_().stream().anyMatch(x -> x.m_19544_().m_19483_() == MobEffectCategory.HARMFUL); }
    /**
     * Returns early without the attribute or when the stored amount already matches; otherwise
     * removes the old modifier and adds one only for a nonzero amount, so 0 clears it.
     */
    private static void modifier(LivingEntity e, UUID id, double amount, AttributeModifier.Operation op) { AttributeInstance a = e.m_21051_(Attributes.f_22281_); if (a == null) return; AttributeModifier old = a.m_22111_(id); if (old != null && old.m_22218_() == amount) return; if (old != null) a.m_22120_(id); if (amount != 0) a.m_22118_(new AttributeModifier(id, "Hunter armor skill", amount, op)); }
    /**
     * e.g. resuscitate 2 under a harmful effect plus resentment 3 with red health pending yields
     * an addition of 2 + 3 = 5, plus 4 more while the wall timer runs.
     */
    public static void refresh(Player p) {
        if (CreatureOnlyRuntime.ENABLED) return;
        int n = level(p, "dragonheart", 5); boolean active = dragonheart(p);
        if (active) { if (!p.m_21023_(DRAGONHEART.get())) p.m_7292_(new MobEffectInstance(DRAGONHEART.get(), -1, 0, false, false, true)); } else p.m_21195_(DRAGONHEART.get());
        float bonus = (abnormal(p) ? new float[]{0, 1, 2, 4}[level(p, "resuscitate", 3)] : 0) + (recoverable(p) > 0 ? level(p, "resentment", 5) : 0);
        // Climbing upward with Wall Runner 3 grants a timed attack bonus
        if (level(p,"wall_runner",3)>=3&&p.m_6147_()&&p.m_20184_().f_82480_>.02) p.getPersistentData().m_128356_("MhrWallPowerUntil",p.m_9236_().m_46467_()+600);
        if (level(p,"wall_runner",3)>=3&&p.getPersistentData().m_128454_("MhrWallPowerUntil")>p.m_9236_().m_46467_()) bonus += 4;
        modifier(p, BONUS, bonus, AttributeModifier.Operation.ADDITION);
        // Dragonheart levels 4 and 5 add a MULTIPLY_TOTAL of 0.05 or 0.10 while active; any other
        // case writes 0, which removes it.
        modifier(p, DRAGON, active && n >= 4 ? (n == 5 ? .10 : .05) : 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
    @SubscribeEvent public static void equipment(LivingEquipmentChangeEvent event) { if (event.getEntity() instanceof Player p && !p.m_9236_().f_46443_) refresh(p); }
    @SubscribeEvent(priority = EventPriority.LOW) public static void tick(TickEvent.PlayerTickEvent event) {
        if (CreatureOnlyRuntime.ENABLED) return;
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return; Player p = event.player;
        if (!p.m_6084_()) { setRecoverable(p, 0); return; }
        // Writing the read value back re-clamps the stored amount to the current gap between
        // m_21233_() and m_21223_().
        float red = recoverable(p); setRecoverable(p, red); int delay = p.getPersistentData().m_128451_(DELAY);
        if (delay > 0) p.getPersistentData().m_128405_(DELAY, delay - 1);
        else if (red > 0 && p.f_19797_ % Math.max(1, 20 / (1 + level(p, "recovery_speed", 3))) == 0) { float before = p.m_21223_(); NATURAL.set(true); try { p.m_5634_(Math.min(.2F, red)); } finally { NATURAL.set(false); } setRecoverable(p, red - Math.max(0, p.m_21223_() - before)); }
        refresh(p); if (p instanceof ServerPlayer s && p.f_19797_ % 5 == 0) ArmorNetwork.sync(s);
    }
    public static boolean naturalRecovery() { return NATURAL.get(); }
    /**
     * LOWEST priority runs after other handlers, so the recovery_up factor scales their final
     * amount and red health then drops by that boosted amount up to the missing gap; e.g. a heal
     * of 4 at level 2 becomes 4.8 and, with a gap of 3, removes 3.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void heal(LivingHealEvent event) { if (event.getEntity() instanceof Player p && !NATURAL.get()) { event.setAmount(event.getAmount() * new float[]{1, 1.10F, 1.20F, 1.30F}[level(p, "recovery_up", 3)]); setRecoverable(p, recoverable(p) - Math.min(event.getAmount(), p.m_21233_() - p.m_21223_())); } }
    @SubscribeEvent public static void consume(LivingEntityUseItemEvent.Start event) { UseAnim a = event.getItem().m_41780_(); if (a == UseAnim.EAT || a == UseAnim.DRINK) event.setDuration(Math.max(1, Math.round(event.getDuration() * new float[]{1, .9F, .75F, .6F}[level(event.getEntity(), "speed_eating", 3)]))); }
    public static float recoverable(Player p) { float n = p.getPersistentData().m_128457_(RED); return Float.isFinite(n) ? Mth.m_14036_(n, 0, Math.max(0, p.m_21233_() - p.m_21223_())) : 0; }
    public static void setRecoverable(Player p, float n) { p.getPersistentData().m_128350_(RED, Float.isFinite(n) ? Math.max(0, Math.min(n, p.m_21233_() - p.m_21223_())) : 0); }
    /**
     * Replaces rather than adds to existing red health: damage 8 sets it to 4, clamped to the gap,
     * and restarts the 60-tick delay.
     */
    public static void damaged(Player p, float damage) { if (CreatureOnlyRuntime.ENABLED || damage <= 0 || !p.m_6084_()) return; setRecoverable(p, damage * .5F); p.getPersistentData().m_128405_(DELAY, 60); refresh(p); }


    public enum Roar { WEAK, STRONG, POWERFUL }
    /**
     * WEAK roars are ignored from level 2 and halved at 1, STRONG ignored from 4 and halved at 3,
     * POWERFUL only halved at 5; e.g. 40 STRONG ticks at level 3 give 20, and halving never goes
     * below 1.
     */
    public static int roarTicks(LivingEntity target, Roar strength, int ticks) { int n = level(target, "earplugs", 5); boolean immune = strength == Roar.WEAK ? n >= 2 : strength == Roar.STRONG ? n >= 4 : false; if (immune) return 0; boolean half = strength == Roar.WEAK ? n == 1 : strength == Roar.STRONG ? n == 3 : n == 5; return half ? Math.max(1, ticks / 2) : ticks; }
    public static boolean roar(LivingEntity source, LivingEntity target, int ticks, Roar strength) { int duration = roarTicks(target, strength, ticks); return duration > 0 && target.m_147207_(new MobEffectInstance(Mhr.ROAR_STUN.get(), duration, 0, false, false, true), source); }

    /**
     * Red health carries over only when the clone is not caused by a death.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (!event.isWasDeath()) setRecoverable(event.getEntity(), recoverable(event.getOriginal())); }
    private ArmorSkills() {}
}
