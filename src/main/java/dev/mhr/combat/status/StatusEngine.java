/*
 * Tracks ailment buildup, activation and expiry for living entities on the server, storing every
 * meter in one compound under the entity's persistent data. Hits feed buildup through afterHit and
 * add. Each server tick then clamps values, counts down active ailments, deals poison damage,
 * decays idle buildup and triggers any meter that has reached its threshold. Active ailments are
 * mirrored by marker mob effects, which the Applicable hook only lets in through marker, so
 * clients can read state from effects alone. Control ailments also drive the optional AilmentHost
 * callbacks and leave recovery and protection windows that block further control buildup.
 */
package dev.mhr.combat.status;

import dev.mhr.armor.ArmorSkills;
import dev.mhr.attributes.RiseAttribute;
import dev.mhr.attributes.RiseCatalog;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.MobReactions;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.hunting.RideProtection;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class StatusEngine {
    /**
     * Name of the persistent-data compound holding all ailment state; clear removes it whole, and
     * an entity without it is treated as having no ailments.
     */
    public static final String KEY = "MhrAilments";
    /**
     * Nesting depth of ailment damage on this thread; being a counter, nested damage calls leave
     * it positive until the outermost one returns.
     */
    private static final ThreadLocal<Integer> INTERNAL = ThreadLocal.withInitial(() -> 0);
    // Set while marker effects are applied from here, so the applicable hook lets them through.
    private static final ThreadLocal<Boolean> MARKER = ThreadLocal.withInitial(() -> false);
    /**
     * Fixed id of the exhaustion speed modifier, so tick can test for it, add it once and remove
     * it by id.
     */
    private static final UUID FATIGUE = UUID.fromString("2b0ba722-8a18-40c9-973c-f0a94d67a11f");

    /**
     * Returns the root compound, inserting an empty one first when absent; write paths use this.
     */
    private static CompoundTag state(LivingEntity e) {
        CompoundTag data = e.getPersistentData();
        if (!data.m_128425_(KEY, 10)) data.m_128365_(KEY, new CompoundTag());
        return data.m_128469_(KEY);
    }

    /**
     * Read-only counterpart of state, used by the queries, that inserts nothing.
     */
    private static CompoundTag peek(LivingEntity e) {
        return e.getPersistentData().m_128469_(KEY);
    }

    /**
     * Per-type meter inside the root, created on demand, holding Value, Decay, Triggers,
     * Remaining, Age, Entry, DamageClock and Source.
     */
    private static CompoundTag meter(CompoundTag root, StatusType type) {
        if (!root.m_128425_(type.key(), 10)) root.m_128365_(type.key(), new CompoundTag());
        return root.m_128469_(type.key());
    }

    public static float value(LivingEntity e, StatusType type) {
        return finite(peek(e).m_128469_(type.key()).m_128457_("Value"));
    }

    /**
     * Derived from the profile rule using how often this ailment has already triggered and the
     * profile's threshold scale.
     */
    public static float threshold(LivingEntity e, StatusType type) {
        StatusProfile p = StatusProfiles.get(e);
        return p.rule(type).threshold(peek(e).m_128469_(type.key()).m_128451_("Triggers"), p.thresholdScale());
    }

    public static int triggers(LivingEntity e, StatusType type) {
        return Math.max(0, peek(e).m_128469_(type.key()).m_128451_("Triggers"));
    }

    /**
     * On the client only the marker is visible, so an ailment counts as active when its effect has
     * amplifier 0; amplifier 1 is the recovery marker and is excluded. Blast has no marker and
     * never reads active there. On the server the Remaining counter decides.
     */
    public static boolean active(LivingEntity e, StatusType type) {
        if (e.m_9236_().f_46443_) {
            MobEffectInstance effect = type == StatusType.BLAST ? null : e.m_21124_(StatusEffects.effect(type));
            return effect != null && effect.m_19564_() == 0;
        }
        return e.getPersistentData().m_128425_(KEY, 10) && peek(e).m_128469_(type.key()).m_128451_("Remaining") > 0;
    }

    /**
     * Entities shielded by RideProtection are never controlled. On the client any control effect
     * counts, recovery markers included; on the server a pending Recovery countdown also counts,
     * so the entity stays held after the ailment ends.
     */
    public static boolean controlled(LivingEntity e) {
        if (RideProtection.protectsRider(e)) return false;
        if (e.m_9236_().f_46443_)
            return e.m_21023_(StatusEffects.effect(StatusType.SLEEP))
                    || e.m_21023_(StatusEffects.effect(StatusType.PARALYSIS))
                    || e.m_21023_(StatusEffects.effect(StatusType.STUN));
        if (!e.getPersistentData().m_128425_(KEY, 10)) return false;
        return active(e, StatusType.SLEEP) || active(e, StatusType.PARALYSIS) || active(e, StatusType.STUN)
                || !e.m_9236_().f_46443_ && peek(e).m_128451_("Recovery") > 0;
    }

    /**
     * Control buildup is refused while controlled, during recovery, and for the Protection ticks
     * after it; Protection only counts down once Recovery is 0.
     */
    public static boolean protectedFromControl(LivingEntity e) {
        return RideProtection.protectsRider(e) || controlled(e)
                || e.getPersistentData().m_128425_(KEY, 10) && peek(e).m_128451_("Protection") > 0;
    }

    public static boolean internalDamage() {
        return INTERNAL.get() > 0;
    }

    /**
     * True while asleep once Age has reached the Entry ticks returned by beginAilment; damage
     * doubles blast damage in that window.
     */
    public static boolean sleepBonus(LivingEntity e) {
        CompoundTag n = peek(e).m_128469_(StatusType.SLEEP.key());
        return active(e, StatusType.SLEEP) && n.m_128451_("Age") >= n.m_128451_("Entry");
    }

    /**
     * Exhaustion fixes the rate at 0.8 and overrides any blight rate.
     */
    public static float actionRate(LivingEntity e) {
        return active(e, StatusType.EXHAUST) ? 0.8F : Blights.actionRate(e);
    }

    /**
     * Without a stored value stamina is the profile maximum; a stored value is sanitized and
     * capped, so 150 against a maximum of 100 reads as 100.
     */
    public static float stamina(LivingEntity e) {
        StatusProfile p = StatusProfiles.get(e);
        CompoundTag root = peek(e);
        return root.m_128441_("Stamina") ? Math.min(p.stamina(), finite(root.m_128457_("Stamina"))) : p.stamina();
    }

    /**
     * Drains stamina directly instead of adding buildup. Example: 30 stamina and an exertion of 50
     * leaves 0, starting fatigue for fatigueTicks without touching the exhaust Value or Triggers.
     */
    public static void exert(LivingEntity e, float amount) {
        if (e.m_9236_().f_46443_ || !e.m_6084_() || !Float.isFinite(amount) || amount <= 0F
                || active(e, StatusType.EXHAUST)) return;
        StatusProfile p = StatusProfiles.get(e);
        if (p.rule(StatusType.EXHAUST).immune()) return;
        float remaining = Math.max(0F, stamina(e) - amount);
        CompoundTag root = state(e);
        root.m_128350_("Stamina", remaining);
        if (remaining == 0F) {
            CompoundTag n = meter(root, StatusType.EXHAUST);
            n.m_128405_("Remaining", p.fatigueTicks());
            n.m_128405_("Age", 0);
            n.m_128405_("Entry", 0);
            marker(e, StatusType.EXHAUST, p.fatigueTicks());
        }
    }

    private static float finite(float n) {
        return Float.isFinite(n) ? Math.max(0F, n) : 0F;
    }

    /**
     * Gate for every buildup: server only, the target must pass ControlEffects.eligible, and self,
     * cross-level, allied or same-vehicle sources are rejected. MonsterCombatant targets accept
     * only players or other MonsterCombatants, so a null source is refused for them.
     */
    private static boolean allowed(LivingEntity target, LivingEntity source) {
        if (target.m_9236_().f_46443_ || !ControlEffects.eligible(target) || target == source) return false;
        if (source != null && (source.m_9236_() != target.m_9236_() || source.m_7307_(target) || source.m_20365_(target)))
            return false;
        return !(target instanceof MonsterCombatant) || source instanceof Player || source instanceof MonsterCombatant;
    }

    /**
     * Adds buildup and returns whether it was accepted. Each amount is capped at the threshold and
     * so is the total: threshold 100, Value 80, amount 250 gives min(100, 80 + 100) = 100, which
     * activates at once if nothing is running. While running, buildup is refused unless the rule
     * stocks it, and a stocked full meter triggers from tick after expiry.
     */
    public static boolean add(LivingEntity target, LivingEntity source, StatusType type, float amount) {
        if (!Float.isFinite(amount) || amount <= 0F || !allowed(target, source)) return false;
        StatusProfile p = StatusProfiles.get(target);
        StatusProfile.Rule rule = p.rule(type);
        if (rule.immune()) return false;
        if (type.controls() && (protectedFromControl(target)
                || target instanceof MonsterCombatant && MonsterKnockdown.protectedFromBuildup(target))) return false;
        CompoundTag root = state(target);
        CompoundTag n = meter(root, type);
        if (n.m_128451_("Remaining") > 0 && !rule.stockWhileActive()) return false;
        float limit = threshold(target, type);
        n.m_128350_("Value", Math.min(limit, finite(n.m_128457_("Value")) + Math.min(amount, limit)));
        // Keeps the latest source so later damage from this meter credits it; a sourceless hit
        // forgets the previous attacker.
        if (source != null) n.m_128362_("Source", source.m_20148_());
        else n.m_128473_("Source");
        // Accepted buildup restarts the decay clock.
        n.m_128405_("Decay", 0);
        if (n.m_128451_("Remaining") <= 0 && n.m_128457_("Value") >= limit)
            activate(target, type, root, n, p);
        return true;
    }

    /**
     * The same guards add applies, plus a host veto. Activation re-checks them because tick may
     * trigger a full meter long after the buildup was accepted.
     */
    private static boolean canControl(LivingEntity e) {
        return !protectedFromControl(e)
                && (!(e instanceof MonsterCombatant) || !MonsterKnockdown.protectedFromBuildup(e))
                && (!(e instanceof AilmentHost host) || host.canStartAilment());
    }

    /**
     * Consumes a full meter: Value resets and Triggers rises, capped at 1,000,000. A control
     * ailment that cannot start changes nothing, and tick retries while the meter stays full.
     */
    private static void activate(LivingEntity e, StatusType type, CompoundTag root, CompoundTag n, StatusProfile p) {
        if (type.controls() && !canControl(e)) return;
        StatusProfile.Rule rule = p.rule(type);
        n.m_128350_("Value", 0F);
        n.m_128405_("Decay", 0);
        n.m_128405_("Triggers", Math.min(1000000, Math.max(0, n.m_128451_("Triggers")) + 1));
        // Blast is instant: scaled rule damage that may wake a sleeper, with Remaining never set.
        if (type == StatusType.BLAST) {
            damage(e, n, rule.damage() * p.damageScale(), true);
            return;
        }
        // Triggering exhaust only removes rule.damage() stamina, and fatigue starts only at 0;
        // otherwise it returns before any marker. Example: 40 stamina and damage 25 leaves 15 with
        // no effect.
        if (type == StatusType.EXHAUST) {
            float stamina = root.m_128441_("Stamina")
                    ? Math.min(p.stamina(), finite(root.m_128457_("Stamina"))) : p.stamina();
            stamina = Math.max(0F, stamina - rule.damage());
            root.m_128350_("Stamina", stamina);
            if (stamina <= 0F) {
                n.m_128405_("Remaining", p.fatigueTicks());
                n.m_128405_("Age", 0);
                n.m_128405_("Entry", 0);
            } else {
                return;
            }
        } else {
            n.m_128405_("Remaining", rule.durationTicks());
            n.m_128405_("Age", 0);
            n.m_128405_("Entry", 0);
            n.m_128405_("DamageClock", 0);
            // Host entry ticks are stored in Entry and added to the duration: duration 200 with
            // entry 20 runs 220 ticks.
            int entry = type.controls() && e instanceof AilmentHost host ? host.beginAilment(type) : 0;
            n.m_128405_("Entry", Math.max(0, entry));
            n.m_128405_("Remaining", rule.durationTicks() + Math.max(0, entry));
        }
        marker(e, type, n.m_128451_("Remaining"));
    }

    private static void marker(LivingEntity e, StatusType type, int ticks) {
        marker(e, type, ticks, false);
    }

    /**
     * Recovery markers use amplifier 1 and ailments 0, lasting at least one tick. MARKER is raised
     * so applicable admits the effect, and the previous value is restored in finally so nesting
     * and exceptions keep the flag consistent.
     */
    private static void marker(LivingEntity e, StatusType type, int ticks, boolean recovering) {
        boolean previous = MARKER.get();
        MARKER.set(true);
        try {
            e.m_7292_(new MobEffectInstance(StatusEffects.effect(type), Math.max(1, ticks),
                    recovering ? 1 : 0, false, true, false));
        } finally {
            MARKER.set(previous);
        }
    }

    /**
     * Resolves the stored source UUID in the same server level; null when missing, not found or
     * not living.
     */
    private static LivingEntity owner(LivingEntity target, CompoundTag n) {
        if (n.m_128403_("Source") && target.m_9236_() instanceof ServerLevel level
                && level.m_8791_(n.m_128342_("Source")) instanceof LivingEntity source) return source;
        return null;
    }

    /**
     * Deals ailment damage credited to source without touching any meter; the throwaway tag only
     * carries the UUID for owner.
     */
    public static void periodicDamage(LivingEntity e, LivingEntity source, float amount) {
        CompoundTag n = new CompoundTag();
        if (source != null) n.m_128362_("Source", source.m_20148_());
        damage(e, n, amount, false);
    }

    /**
     * Builds a mhr:ailment_damage source and routes it through the host when present. INTERNAL is
     * raised so afterHit returns early if reached during the call. Sleep and health are read
     * first, so a waking blast cures sleep only if the target was asleep, survived and lost
     * health.
     */
    private static void damage(LivingEntity e, CompoundTag n, float amount, boolean wakes) {
        if (!e.m_6084_() || !Float.isFinite(amount) || amount <= 0F) return;
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("mhr", "ailment_damage"));
        DamageSource source = new DamageSource(e.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(key), owner(e, n));
        boolean asleep = active(e, StatusType.SLEEP);
        float before = e.m_21223_();
        if (wakes && sleepBonus(e)) amount *= 2F;
        INTERNAL.set(INTERNAL.get() + 1);
        try {
            if (e instanceof AilmentHost host) host.receiveStatusDamage(source, amount);
            else e.m_6469_(source, amount);
        } finally { INTERNAL.set(INTERNAL.get() - 1); }
        if (wakes && asleep && e.m_6084_() && e.m_21223_() < before) cure(e, StatusType.SLEEP);
    }

    /**
     * Remaining goes to 0 and the marker is removed. Control ailments then start a host-sized
     * Recovery with its own marker, followed by Protection. Ending exhaustion refills stamina and
     * drops the speed penalty.
     */
    private static void end(LivingEntity e, StatusType type, CompoundTag root, CompoundTag n) {
        n.m_128405_("Remaining", 0);
        e.m_21195_(StatusEffects.effect(type));
        if (type.controls()) {
            int recovery = e instanceof AilmentHost host ? host.endAilment(type) : 0;
            root.m_128405_("Recovery", Math.max(0, recovery));
            root.m_128405_("Protection", StatusProfiles.get(e).recoveryTicks());
            if (recovery > 0) {
                root.m_128359_("Recovering", type.key());
                marker(e, type, recovery, true);
            }
        }
        if (type == StatusType.EXHAUST) {
            root.m_128350_("Stamina", StatusProfiles.get(e).stamina());
            AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
            if (speed != null) speed.m_22120_(FATIGUE);
        }
    }

    /**
     * A hit on a sleeping target ends sleep directly. Weapon status properties proc with one-third
     * chance when the attacker's skills allow; stun and exhaust come only from the lines below.
     * split_blade halves a property: 20 poison × 0.5 × a status modifier of 1.2 adds 12.
     */
    public static void afterHit(AttackContext.Hit hit) {
        LivingEntity target = hit.target();
        if (internalDamage()) return;
        if (hit.wasSleeping() && active(target, StatusType.SLEEP))
            end(target, StatusType.SLEEP, state(target), meter(state(target), StatusType.SLEEP));
        if (!target.m_6084_() || !(hit.source().m_7639_() instanceof LivingEntity attacker)) return;
        if (hit.weapon() != null && ArmorSkills.canStatus(attacker)
                && attacker.m_217043_().m_188501_() < 1F / 3F)
            for (RiseCatalog.Property property : hit.weapon().attributes())
                if (property.type().group() == RiseAttribute.Group.STATUS
                        && !property.application().equals("reference")) {
                    StatusType type = StatusType.valueOf(property.type().name());
                    if (type == StatusType.STUN || type == StatusType.EXHAUST) continue;
                    float portion = property.application().equals("split_blade") ? .5F : 1F;
                    add(target, attacker, type, property.value() * portion * hit.modifiers().status());
                }
        // Stun builds only when the contact was on this target at a hitzone with positive stun;
        // exhaust is attempted on every hit from a living attacker.
        AttackContext.Contact contact = hit.contact();
        boolean head = contact != null && contact.target() == target
                && MonsterHitzones.stun(contact.species(), contact.meat(), contact.phase()) > 0;
        if (head) add(target, attacker, StatusType.STUN, hit.modifiers().stun() * ArmorSkills.stun(attacker));
        add(target, attacker, StatusType.EXHAUST, hit.modifiers().exhaust());
    }

    /**
     * Denies server-side marker effects not applied through marker, so markers exist on the server
     * only as this class sets them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(MobEffectEvent.Applicable event) {
        if (!event.getEntity().m_9236_().f_46443_
                && StatusEffects.marker(event.getEffectInstance().m_19544_()) && !MARKER.get())
            event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        tick(event.getEntity());
    }

    /**
     * LastTick is dropped so the once-per-tick guard cannot skip the first tick after joining.
     * Host animations are replayed at the saved Age and markers reapplied with the remaining
     * ticks. Pending Recovery is restored likewise; an unreadable Recovering name discards it.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity e && !event.getLevel().f_46443_
                && e.m_6084_() && e.getPersistentData().m_128425_(KEY, 10)) {
            CompoundTag root = state(e);
            root.m_128473_("LastTick");
            for (StatusType type : StatusType.values())
                if (type != StatusType.BLAST && active(e, type)) {
                    CompoundTag n = meter(root, type);
                    if (type.controls() && e instanceof AilmentHost host)
                        host.restoreAilment(type, Math.max(0, n.m_128451_("Age")), 0);
                    marker(e, type, n.m_128451_("Remaining"));
                }
            if (root.m_128451_("Recovery") > 0) try {
                StatusType type = StatusType.valueOf(root.m_128461_("Recovering").toUpperCase(Locale.ROOT));
                if (type.controls()) {
                    if (e instanceof AilmentHost host) host.restoreAilment(type, 0, root.m_128451_("Recovery"));
                    marker(e, type, root.m_128451_("Recovery"), true);
                }
            } catch (IllegalArgumentException invalid) { root.m_128473_("Recovery"); root.m_128473_("Recovering"); }
        }
    }

    /**
     * Public so it can be driven directly; the LastTick guard makes a second call in the same game
     * tick do nothing. Entities without state are stripped of markers.
     */
    public static void tick(LivingEntity e) {
        if (e.m_9236_().f_46443_) return;
        if (!e.getPersistentData().m_128425_(KEY, 10)) {
            for (MobEffectInstance effect : List.copyOf(e.m_21220_()))
                if (StatusEffects.marker(effect.m_19544_())) e.m_21195_(effect.m_19544_());
            return;
        }
        CompoundTag root = state(e);
        long now = e.m_9236_().m_46467_();
        // Protected riders lose all control ailments and recovery on every call, ahead of the
        // once-per-tick guard.
        if (RideProtection.protectsRider(e)) {
            for (StatusType type : StatusType.values())
                if (type.controls()) {
                    CompoundTag n = meter(root, type);
                    n.m_128350_("Value", 0F);
                    n.m_128405_("Remaining", 0);
                    e.m_21195_(StatusEffects.effect(type));
                }
            root.m_128473_("Recovery");
            root.m_128473_("Recovering");
        }
        if (root.m_128441_("LastTick") && root.m_128454_("LastTick") == now) return;
        root.m_128356_("LastTick", now);
        if (!e.m_6084_()) { clear(e); return; }
        StatusProfile p = StatusProfiles.get(e);
        // Recovery is clamped to 0..1200 and counted down; on its last tick the host finishes and
        // the recovery marker goes.
        int recovery = Math.max(0, Math.min(1200, root.m_128451_("Recovery")));
        if (recovery > 0) {
            root.m_128405_("Recovery", recovery - 1);
            if (recovery == 1) {
                if (e instanceof AilmentHost host) host.finishAilment();
                try { e.m_21195_(StatusEffects.effect(StatusType.valueOf(
                        root.m_128461_("Recovering").toUpperCase(Locale.ROOT)))); } catch (IllegalArgumentException ignored) {}
                root.m_128473_("Recovering");
            }
        } else if (root.m_128451_("Protection") > 0) {
            root.m_128405_("Protection", Math.min(1200, root.m_128451_("Protection")) - 1);
        }

        for (StatusType type : StatusType.values()) {
            CompoundTag n = meter(root, type);
            StatusProfile.Rule rule = p.rule(type);
            // Value is re-clamped to the current threshold, which can shift with Triggers.
            n.m_128350_("Value", Math.min(threshold(e, type), finite(n.m_128457_("Value"))));
            if (type == StatusType.BLAST) n.m_128405_("Remaining", 0);
            int remaining = Math.max(0, Math.min(73000, n.m_128451_("Remaining")));
            // A newly gained immunity clears buildup and ends any running ailment.
            if (rule.immune()) {
                n.m_128350_("Value", 0F);
                if (remaining > 0) end(e, type, root, n);
            } else if (remaining > 0) {
                int age = Math.max(0, Math.min(73000, n.m_128451_("Age"))) + 1;
                n.m_128405_("Age", age);
                if (type.controls() && e instanceof AilmentHost host) host.tickAilment(type, age);
                // Poison hits every damageTicks ticks counted by DamageClock: with 20, damage
                // lands on ticks 20, 40 and so on.
                if (type == StatusType.POISON) {
                    int clock = n.m_128451_("DamageClock") + 1;
                    if (clock >= rule.damageTicks()) {
                        clock = 0;
                        damage(e, n, rule.damage() * p.damageScale(), false);
                    }
                    n.m_128405_("DamageClock", clock);
                }
                n.m_128405_("Remaining", remaining - 1);
                // Poison may have killed the entity; all state is dropped and the loop stops.
                if (!e.m_6084_()) { clear(e); return; }
                // The final tick ends the ailment; otherwise a missing marker is reapplied with
                // the ticks left.
                if (remaining == 1) end(e, type, root, n);
                else if (!e.m_21023_(StatusEffects.effect(type))) marker(e, type, remaining - 1);
            } else if (n.m_128457_("Value") >= threshold(e, type)) {
                activate(e, type, root, n, p);
            } else if (n.m_128457_("Value") > 0F) {
                int decay = Math.max(0, n.m_128451_("Decay")) + 1;
                if (decay >= rule.decayTicks()) {
                    decay = 0;
                    n.m_128350_("Value", Math.max(0F, n.m_128457_("Value") - rule.decay()));
                }
                n.m_128405_("Decay", decay);
            }
        }

        // Removes markers of inactive ailments, sparing the recovering type so its recovery marker
        // survives.
        for (StatusType type : StatusType.values())
            if (type != StatusType.BLAST && !active(e, type) && !type.key().equals(root.m_128461_("Recovering")))
                e.m_21195_(StatusEffects.effect(type));

        // Exhaustion adds a -25% total speed multiplier once and removes it when over.
        AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            if (active(e, StatusType.EXHAUST) && speed.m_22111_(FATIGUE) == null)
                speed.m_22118_(new AttributeModifier(FATIGUE,
                        "MHR fatigue", -.25D, AttributeModifier.Operation.MULTIPLY_TOTAL));
            else if (!active(e, StatusType.EXHAUST)) speed.m_22120_(FATIGUE);
        }
        // Held entities are halted, lose mob intent and keep only downward velocity: vertical 0.3
        // becomes 0 while -0.5 stays, so they still fall.
        if (controlled(e)) {
            e.m_5810_();
            e.m_6858_(false);
            if (e instanceof Mob mob) MobReactions.stopIntent(mob);
            e.m_20334_(0D, Math.min(0D, e.m_20184_().f_82480_), 0D);
        }
    }

    /**
     * Zeroes buildup and ends a running ailment, which starts recovery for control types; returns
     * whether anything was present.
     */
    public static boolean cure(LivingEntity e, StatusType type) {
        if (e.m_9236_().f_46443_ || !e.getPersistentData().m_128425_(KEY, 10)) return false;
        CompoundTag root = state(e);
        CompoundTag n = meter(root, type);
        boolean changed = n.m_128451_("Remaining") > 0 || n.m_128457_("Value") > 0F;
        n.m_128350_("Value", 0F);
        n.m_128405_("Decay", 0);
        if (n.m_128451_("Remaining") > 0) end(e, type, root, n);
        return changed;
    }

    /**
     * The host finishes first if it was controlled; afterwards tick finds no root and only strips
     * markers.
     */
    public static void clear(LivingEntity e) {
        if (e.m_9236_().f_46443_) return;
        if (controlled(e) && e instanceof AilmentHost host) host.finishAilment();
        for (StatusType type : StatusType.values())
            if (type != StatusType.BLAST) e.m_21195_(StatusEffects.effect(type));
        AttributeInstance speed = e.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(FATIGUE);
        e.getPersistentData().m_128473_(KEY);
    }

    private StatusEngine() {}
}
