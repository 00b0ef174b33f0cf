/*
 * Tracks one Arzuros's hunt state: traps, tranquilizer doses, capture, rage and the hunters who
 * take part. The trap, tranq and damage calls change state and each one retries capture. tick()
 * then drives the trap clips, the capture countdown and the rage roar. kind, remaining and
 * releasing together form a trap state machine: trap() enters it, tick() ends it by moving through
 * release to kind 0, and cancelReviewTrap() drops it at once. save() and load() keep every
 * counter, and load() puts back the captured markers on the creature.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunting.HuntRageState;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ArzurosHunt {
    private final ArzurosEntity creature;
    /**
     * Reward bookkeeping for everyone who takes part; it is sealed as captured the moment capture
     * succeeds.
     */
    public final HuntRewards rewards = new HuntRewards(new LootHuntProfile("mhr:arzuros", 3, true));
    /**
     * 0 means not trapped, 1 means shock trap and 2 means pitfall; load() clamps it to this range.
     */
    private int kind;
    private int remaining;
    private int shockUses;
    private int pitUses;
    private int tranqs;
    private int tranqTicks;
    private int captureAge;
    private boolean releasing;
    private boolean captured;
    private final HuntRageState rage = new HuntRageState(0.23F, 600, 300);
    /**
     * Goes up on every successful trap(), so a revision taken earlier no longer matches once a
     * newer trap has begun.
     */
    private int trapRevision;

    public ArzurosHunt(ArzurosEntity creature) { this.creature = creature; }

    public boolean trapped() { return kind != 0; }
    public boolean pitfall() { return kind == 2; }
    public boolean captured() { return captured; }
    public boolean enraged() { return rage.enraged(); }

    public void participate(ServerPlayer player) {
        if (player != null) { rewards.participate(player); CreatureOnlyRuntime.recordHuntHit(creature, player); }
    }

    public boolean trap(ServerPlayer player, boolean pit) {
        // Refuses a trap while captured, while already trapped, in deep water, while rideState is
        // non-zero, or when either creature check fails.
        if (!creature.m_6084_() || captured || trapped() || !creature.m_20096_() || creature.deepWater() || creature.rideState() != 0) return false;
        participate(player); creature.cancelMovement(); kind = pit ? 2 : 1; releasing = false;
        trapRevision++;
        // Post-increment, so uses counts earlier traps of the same kind: the first shock gets 180
        // ticks, the second 145, the fifth 180-140=40, which is raised to 45.
        int uses = pit ? pitUses++ : shockUses++;
        remaining = Math.max(45, 180 - uses * 35);
        if (creature.fatigued()) remaining += 60;
        if (!creature.ailmentOwned) creature.startAction(pit ? "pit_start" : "paralyze_start");
        tryCapture();
        return true;
    }

    int trapRevision() { return trapRevision; }

    /**
     * Ends only the trap that carried this revision, and does nothing once a newer trap has
     * started or capture has happened.
     */
    void cancelReviewTrap(int revision) {
        if (revision != trapRevision || captured || !trapped()) return;
        kind = 0; remaining = 0; releasing = false;
        if (!creature.ailmentOwned) creature.startAction("idle");
    }

    public void tranq(ServerPlayer player) {
        if (captured || !creature.m_6084_()) return;
        // Doses cap at 2, and every dose restarts the 900-tick window that tick() uses to wipe
        // both doses at once.
        participate(player); tranqs = Math.min(2, tranqs + 1); tranqTicks = 900; tryCapture();
    }

    private void tryCapture() {
        // Capture needs a running trap with time left, both doses, and m_21223_ at most a quarter
        // of m_21233_; with a value of 40 for m_21233_, that means 10 or below.
        if (captured || remaining <= 0 || tranqs < 2 || creature.m_21223_() > creature.m_21233_() * 0.25F) return;
        captured = true; captureAge = 0; remaining = 0; creature.cancelMovement();
        StatusEngine.clear(creature); creature.ailmentOwned = false; creature.markCaptured(); creature.m_6710_(null);
        creature.m_21557_(true);
        creature.startAction(pitfall() ? "pit_sleep_start" : "sleep_start");
        rewards.seal(true);
    }

    public void damaged(float amount) {
        // The capture check comes first, so a captured creature builds no more rage.
        tryCapture(); if (captured) return;
        rage.addDamage(amount, creature.m_21233_());
    }

    public void forceRage() { rage.trigger(); }

    public boolean tick() {
        // Both doses expire together once the 900 ticks since the last dose have passed.
        if (tranqTicks > 0 && --tranqTicks == 0) tranqs = 0;
        int ticks = rage.tick(); creature.publishRage(ticks);
        if (captured) {
            creature.m_6710_(null); creature.m_21573_().m_26573_();
            // Once the sleep start clip has played out, it switches to the looping sleep clip.
            if (ended() && creature.action().endsWith("start")) creature.startAction(pitfall() ? "pit_sleep" : "sleep");
            // The creature is removed 120 ticks after capture, once its loot has dropped.
            if (++captureAge >= 120) { creature.dropHuntLoot(true); creature.m_146870_(); }
            // Returns true whenever capture, a trap or a roar handled this tick, and false when
            // none of them applied.
            return true;
        }
        if (trapped()) {
            // Horizontal motion is cleared, and vertical speed is kept only when downward, so a
            // trapped creature can still fall but cannot move or rise.
            creature.m_21573_().m_26573_(); creature.m_7910_(0); creature.m_20334_(0, Math.min(0, creature.m_20184_().f_82480_), 0);
            if (remaining > 0) remaining--; tryCapture();
            // A status ailment that owns the clips stops the trap from changing actions, though
            // the countdown still runs.
            if (captured || creature.ailmentOwned) return true;
            if (releasing) { if (ended()) { kind = 0; releasing = false; creature.startAction("idle"); } return true; }
            if (remaining <= 0) { releasing = true; creature.startAction(pitfall() ? "pit_end" : "recover"); return true; }
            // This restores the loop clip when the current one has ended or when something outside
            // the trap clips has replaced it.
            if (ended() || !(creature.action().startsWith("pit_") || creature.action().startsWith("paralyze"))) creature.startAction(pitfall() ? "pit_loop" : "paralyze");
            return true;
        }
        if (!creature.ailmentOwned && creature.rideState() == 0 && creature.locomotion() && rage.takeAnnouncement()) { creature.startAction("roar"); return true; }
        return false;
    }

    private boolean ended() { return creature.actionAge(0) >= ArzurosAssets.get(creature.action()).ticks(); }

    public String ailmentKey(StatusType type, boolean start) {
        // Any type other than SLEEP or PARALYSIS maps to "stun". For example, PARALYSIS with start
        // set during a pitfall gives "pit_paralyze_start".
        String base = type == StatusType.SLEEP ? "sleep" : type == StatusType.PARALYSIS ? "paralyze" : "stun";
        return (pitfall() ? "pit_" : "") + base + (start ? "_start" : "");
    }

    public void resumeAfterAilment() {
        if (!trapped() || captured) return;
        creature.startAction(remaining > 0 ? (pitfall() ? "pit_loop" : "paralyze") : (pitfall() ? "pit_end" : "recover"));
    }

    public void save(CompoundTag root) {
        CompoundTag t = new CompoundTag(); t.m_128405_("Kind", kind); t.m_128405_("Remaining", remaining);
        t.m_128405_("ShockUses", shockUses); t.m_128405_("PitUses", pitUses); t.m_128405_("Tranqs", tranqs);
        t.m_128405_("TranqTicks", tranqTicks); t.m_128405_("CaptureAge", captureAge);
        t.m_128379_("Captured", captured); t.m_128379_("Releasing", releasing);
        rage.save(t);
        t.m_128365_("Rewards", rewards.save()); root.m_128365_("ArzurosHunt", t);
    }

    public void load(CompoundTag root) {
        CompoundTag t = root.m_128469_("ArzurosHunt");
        // The stored values are clamped into their valid ranges, so a corrupted tag cannot leave
        // an unknown trap kind or more than two doses.
        kind = Math.max(0, Math.min(2, t.m_128451_("Kind"))); remaining = Math.max(0, t.m_128451_("Remaining"));
        shockUses = Math.max(0, t.m_128451_("ShockUses")); pitUses = Math.max(0, t.m_128451_("PitUses"));
        tranqs = Math.max(0, Math.min(2, t.m_128451_("Tranqs"))); tranqTicks = Math.max(0, t.m_128451_("TranqTicks"));
        captured = t.m_128471_("Captured"); captureAge = t.m_128451_("CaptureAge"); releasing = t.m_128471_("Releasing");
        rage.load(t);
        rewards.load(t.m_128469_("Rewards"));
        // The captured flags on the creature are not part of this tag, so they are applied again
        // here.
        if (captured) { creature.markCaptured(); creature.m_21557_(true); }
        creature.publishRage(rage.ticks());
    }
}
