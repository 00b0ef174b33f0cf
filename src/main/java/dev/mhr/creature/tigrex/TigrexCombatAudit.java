/*
 * Keeps per-Tigrex combat statistics in a static map keyed by the actor's UUID. start registers an
 * audit and stop drops it. tick is expected once per game tick: it records each new attack
 * sequence as a miss and tracks the target's control state. The damage handler marks hits, counts
 * incoming blows and queues a control check, which the following tick resolves. completed and hits
 * count only sequences below the actor's current one, so the selection in progress is left out of
 * the figures.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.AttackReactions;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.HitReaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks hit and control statistics for completed Tigrex attack selections. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class TigrexCombatAudit {
    /**
     * One audit per actor; calling start again replaces the previous audit.
     */
    private static final Map<UUID, TigrexCombatAudit> ACTIVE = new HashMap<>();
    private final TigrexEntity actor;
    private final LivingEntity target;
    /**
     * Attack sequence → whether it landed a hit. Insertion order is kept so summary lists entries
     * in the order they occurred.
     */
    private final Map<Long, Boolean> decisions = new LinkedHashMap<>();
    private final Map<Long, String> actions = new LinkedHashMap<>();
    private final Set<TigrexEntity.Action> contactControls = EnumSet.noneOf(TigrexEntity.Action.class);
    private long observed;
    private boolean wasControlled;
    private boolean pendingControl;
    private TigrexEntity.Action pendingAction;
    public int controls, releases, incoming, incomingWhileControlled, controlledTicks,
            failedControls;

    private TigrexCombatAudit(TigrexEntity actor, LivingEntity target) {
        this.actor = actor; this.target = target;
    }

    public static TigrexCombatAudit start(TigrexEntity actor, LivingEntity target) {
        TigrexCombatAudit audit = new TigrexCombatAudit(actor, target);
        ACTIVE.put(actor.m_20148_(), audit);
        return audit;
    }
    public static TigrexCombatAudit get(TigrexEntity actor) { return ACTIVE.get(actor.m_20148_()); }
    public static void stop(TigrexEntity actor) { ACTIVE.remove(actor.m_20148_()); }

    public void tick() {
        long current = actor.combatSequence();
        // A new sequence starts as a miss unless the actor is TIRED; putIfAbsent keeps a true
        // already written by the damage handler.
        if (current > observed && actor.action() != TigrexEntity.Action.TIRED) {
            decisions.putIfAbsent(current, false);
            actions.putIfAbsent(current, actor.action().name());
        }
        // Updated even while TIRED, so a sequence first seen in that state is never recorded here
        // later.
        observed = current;
        boolean controlled = ControlEffects.controlled(target);
        if (controlled) controlledTicks++;
        if (controlled && !wasControlled) controls++;
        if (!controlled && wasControlled) releases++;
        // A control queued by a hit is judged one tick later: controlled then counts the action,
        // otherwise failedControls goes up.
        if (pendingControl) {
            if (controlled) contactControls.add(pendingAction); else failedControls++;
            pendingControl = false;
        }
        wasControlled = controlled;
    }

    public int completed() {
        // Only strictly earlier sequences count: with decisions 1..5 and current sequence 5,
        // completed is 4.
        return (int) decisions.keySet().stream().filter(sequence -> sequence < actor.combatSequence())
                .count();
    }
    public int hits() {
        return (int) decisions.entrySet().stream()
                .filter(entry -> entry.getKey() < actor.combatSequence() && entry.getValue()).count();
    }
    public int controlActions() { return contactControls.size(); }

    public String summary() {
        return "completed=" + completed() + " hits=" + hits() + " controls=" + controls
                + " releases=" + releases + " incoming=" + incoming
                + " incomingWhileControlled=" + incomingWhileControlled
                + " controlledTicks=" + controlledTicks + " failedControls=" + failedControls
                + " controlActions=" + contactControls + " decisions=" + decisions
                + " actions=" + actions;
    }

    public String report() {
        int total = completed();
        // The percentage is omitted when total is 0; for example, 3 hits of 4 gives "（75.0%）".
        return "完整选招命中=" + hits() + "/" + total
                + (total == 0 ? "" : String.format(Locale.ROOT, "（%.1f%%）", hits() * 100.0 / total))
                + "；控制进入/解除=" + controls + "/" + releases + "；控制保持=" + controlledTicks
                + "刻；受击=" + incoming + "次；受控僵尸仍攻击=" + incomingWhileControlled
                + "次；控制失败=" + failedControls + "；未完成选招不计分，全部已完成落空保留。";
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        // Zero or negative damage is ignored entirely.
        if (event.getAmount() <= 0) return;
        for (TigrexCombatAudit audit : ACTIVE.values()) {
            if (event.getEntity() == audit.target
                    && event.getSource().m_7639_() == audit.actor) {
                // A rock carries the sequence that threw it, so a late rock hit is credited to
                // that selection rather than the current one.
                long sequence = event.getSource().m_7640_() instanceof TigrexRock rock
                        ? rock.attackSequence() : audit.actor.combatSequence();
                TigrexEntity.Action action = event.getSource().m_7640_() instanceof TigrexRock
                        ? TigrexEntity.Action.ROCK : audit.actor.action();
                // Sequence 0 is skipped.
                if (sequence > 0) {
                    audit.decisions.put(sequence, true);
                    audit.actions.putIfAbsent(sequence, action.name());
                }
                HitReaction reaction = AttackReactions.tigrex(action);
                // A control check is queued only for non-knockback reactions, when the target is
                // not already controlled, and when the level's m_46467_ value has reached the
                // target's stored MhrLaunchRecoveryUntil.
                if (reaction != HitReaction.KNOCKBACK
                        && !ControlEffects.controlled(audit.target)
                        && audit.target.m_9236_().m_46467_()
                        >= audit.target.getPersistentData().m_128454_(
                        "MhrLaunchRecoveryUntil")) {
                    audit.pendingControl = true;
                    audit.pendingAction = action;
                }
            }
            // Damage in the other direction, from target to actor, is counted as incoming.
            if (event.getEntity() == audit.actor
                    && event.getSource().m_7639_() == audit.target) {
                audit.incoming++;
                if (ControlEffects.controlled(audit.target)) audit.incomingWhileControlled++;
            }
        }
    }
}
