/*
 * Tracks damage applications as a per-thread stack of Hit records, so nested hits can be told
 * apart and their health loss counted once. begin pushes a Hit that snapshots the target's health,
 * the player's weapon and sharpness, the current Modifiers and the sleep state. end pops it, works
 * out the health this layer alone removed and passes the Hit to the sharpness, status, blight and
 * ride hooks. with scopes Modifiers around an operation, and resolve scopes a Resolution so its
 * caller can read back the first accepted hit on its target.
 */
package dev.mhr.combat;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attributes.RiseCatalog;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.primordial_malzeno.PrimordialBloodblight;
import dev.mhr.equipment.Sharpness;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.RideProtection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Scoped per-hit modifiers and bookkeeping for damage applications. */
public final class AttackContext {
    public record Modifiers(float element, float status, float stun, float exhaust,
                            float part, float sever, boolean ignoresBounce, int sharpnessCost) {
        /**
         * The short form keeps part and sever at 1, bounce off and sharpness cost at 1.
         */
        public Modifiers(float element, float status, float stun, float exhaust) {
            this(element, status, stun, exhaust, 1f, 1f, false, 1);
        }

        public static final Modifiers DEFAULT = new Modifiers(1, 1, 0, 0);

        /**
         * Every float must be finite and within 0 to 10000, and the sharpness cost within 0 to
         * 100; otherwise IllegalArgumentException is thrown.
         */
        public Modifiers {
            for (float n : new float[]{element, status, stun, exhaust, part, sever}) {
                if (!Float.isFinite(n) || n < 0f || n > 10000f) {
                    throw new IllegalArgumentException("Attack modifier");
                }
            }
            if (sharpnessCost < 0 || sharpnessCost > 100) {
                throw new IllegalArgumentException("Sharpness cost");
            }
        }
    }

    /** Outcome of one resolved damage application. */
    public record Result(boolean accepted, float health, float physical, float element,
                         float part, float sever) {
        public static final Result MISS = new Result(false, 0, 0, 0, 0, 0);
    }

    private static final ThreadLocal<Resolution> RESOLUTION = new ThreadLocal<>();

    /**
     * The result stays MISS unless a begin inside the operation claims this Resolution and its end
     * records an accepted health loss. The previous Resolution is restored afterwards, so nested
     * resolve calls each report their own hit.
     */
    public static Result resolve(LivingEntity target, String species, int meat, int phase,
                                 BooleanSupplier operation) {
        var previous = RESOLUTION.get();
        var resolution = new Resolution(target);
        RESOLUTION.set(resolution);
        try {
            ElementDamage.contact(target, species, meat, phase, operation);
            return resolution.result;
        } finally {
            if (previous == null) {
                RESOLUTION.remove();
            } else {
                RESOLUTION.set(previous);
            }
        }
    }

    /** One structured hit transaction. Re-entrant secondary hits nest naturally. */
    public record Hit(LivingEntity target, DamageSource source, float health, RiseCatalog.Weapon weapon,
                      int sharpness, Contact contact, Modifiers modifiers, boolean wasSleeping,
                      boolean sleepBonus, Settlement settlement, ItemStack stack,
                      Resolution resolution) {
    }

    public record Contact(LivingEntity target, String species, int meat, int phase) {
    }

    /** Accounts for the current layer so a decorator cannot duplicate actual health loss. */
    public static final class Settlement {
        public float physical;
        public float element;
        /**
         * Counts health already credited to hits nested inside this one on the same target; end
         * subtracts it so this layer reports only its own loss.
         */
        private float nestedHealthLoss;
        public boolean bounced;
        public int affinity;
    }

    private static final class Resolution {
        final LivingEntity target;
        /**
         * Set by the first begin on the matching target; later hits in the same resolve, and hits
         * on other targets, get no Resolution.
         */
        boolean claimed;
        Result result = Result.MISS;

        Resolution(LivingEntity target) {
            this.target = target;
        }
    }

    private static final ThreadLocal<Modifiers> MODIFIERS =
            ThreadLocal.withInitial(() -> Modifiers.DEFAULT);
    private static final ThreadLocal<Deque<Hit>> HITS =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * begin copies the current Modifiers into its Hit, so changing them after begin does not
     * affect that hit. The previous value is restored even if the operation throws.
     */
    public static <T> T with(Modifiers modifiers, Supplier<T> operation) {
        var previous = MODIFIERS.get();
        MODIFIERS.set(modifiers);
        try {
            return operation.get();
        } finally {
            MODIFIERS.set(previous);
        }
    }

    public static Hit current(LivingEntity target) {
        // Only the innermost Hit is checked, so while a nested hit on another target is open this
        // returns null for the outer target.
        Hit hit = HITS.get().peek();
        return hit != null && hit.target == target ? hit : null;
    }

    public static void begin(LivingEntity target, DamageSource source) {
        RiseCatalog.Weapon weapon = null;
        // Sharpness stays 3 unless a recognised weapon is found, and the stack stays empty unless
        // the source passes the player check below, which is always skipped while
        // CreatureOnlyRuntime.ENABLED is set.
        int sharpness = 3;
        ItemStack stack = ItemStack.f_41583_;
        if (!CreatureOnlyRuntime.ENABLED &&
                source.m_7640_() instanceof Player player && source.m_276093_(DamageTypes.f_268464_)) {
            stack = player.m_21205_();
            weapon = RiseCatalog.get().weapon(stack).orElse(null);
            if (weapon != null) {
                Sharpness.migrate(stack);
                sharpness = Sharpness.level(stack);
            }
        }
        Resolution resolution = RESOLUTION.get();
        if (resolution != null && (resolution.claimed || resolution.target != target)) {
            resolution = null;
        }
        if (resolution != null) {
            resolution.claimed = true;
        }
        HITS.get().push(new Hit(target, source, target.m_21223_(), weapon, sharpness,
                ElementDamage.currentContact(), MODIFIERS.get(),
                StatusEngine.active(target, StatusType.SLEEP), StatusEngine.sleepBonus(target),
                new Settlement(), stack, resolution));
    }

    public static void end(LivingEntity target, boolean accepted) {
        var stack = HITS.get();
        // The Hit is popped before the target check, so an unbalanced end still removes it before
        // throwing.
        Hit hit = stack.pop();
        try {
            if (hit.target != target) {
                throw new IllegalStateException("Unbalanced combat contact");
            }
            // Nothing is settled unless the hit was accepted and health actually dropped below the
            // snapshot.
            if (!accepted || !(target.m_21223_() < hit.health)) {
                return;
            }
            // Loss is capped at the snapshot health and reduced by nested loss: with a snapshot of
            // 100, an inner hit already credited 10 and health now 70, this layer takes 30 - 10 =
            // 20.
            float health = Math.max(0f, Math.min(hit.health, hit.health - target.m_21223_())
                    - hit.settlement.nestedHealthLoss);
            // Every enclosing hit on the same target is credited, not just the nearest, so each
            // layer later subtracts all the loss below it.
            for (Hit parent : stack) {
                if (parent.target == target) {
                    parent.settlement.nestedHealthLoss += health;
                }
            }
            if (health <= 0f) {
                return;
            }
            if (target instanceof Player player) {
                ArmorSkills.damaged(player, health);
            }
            float total = hit.settlement.physical + hit.settlement.element;
            // Loss is split by the recorded weights: physical 30 and element 10 with a loss of 20
            // give 15 physical and 5 element. With no weights, all of it counts as physical.
            float physical = total > 0f ? health * hit.settlement.physical / total : health;
            float element = Math.max(0f, health - physical);
            // Sever counts only for cut damage, as the physical loss times the sever modifier.
            float sever = MonsterHitzones.kind(hit.source) == MonsterHitzones.Kind.CUT
                    ? physical * hit.modifiers.sever : 0f;
            boolean partsAllowed = PartDamageSources.allows(target, hit.source);
            // Only the hit that claimed the Resolution writes to it; part and sever are zero when
            // PartDamageSources rejects the source.
            if (hit.resolution != null) {
                hit.resolution.result = new Result(true, health, physical, element,
                        partsAllowed ? health * hit.modifiers.part * Blights.partRate(target) : 0f,
                        partsAllowed ? sever : 0f);
            }
            // The hooks run in this fixed order, after the result is written.
            SharpnessCombat.commit(hit);
            StatusEngine.afterHit(hit);
            Blights.afterHit(hit);
            PrimordialBloodblight.afterHit(hit, health);
            RideProtection.afterHit(hit);
        } finally {
            // Drops the thread's deque once the outermost hit ends.
            if (stack.isEmpty()) {
                HITS.remove();
            }
        }
    }

    private AttackContext() {
    }
}
