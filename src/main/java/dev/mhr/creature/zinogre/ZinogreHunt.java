/*
 * Holds the per-entity hunt state for a ZinogreEntity: shock or pit traps, tranquilliser hits,
 * capture, a powered-only rage meter, and reward participation. trap, tranq and damaged all funnel
 * into tryCapture, which seals the hunt once the monster is trapped, doubly tranquillised and at
 * or below a quarter of its health. tick() runs the trap, capture and roar timers, and returns
 * true when it has taken over the entity's action for that tick. The state round-trips through the
 * "ZinogreHunt" NBT tag.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.hunting.HuntRageState;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ZinogreHunt {
    private final ZinogreEntity e;
    public final HuntRewards rewards = new HuntRewards(new LootHuntProfile("mhr:zinogre", 3, true));
    /**
     * 0 means no trap, 1 a shock trap and 2 a pitfall, as set in trap().
     */
    private int kind;
    /**
     * Ticks left before the trap starts releasing; capture needs it above zero.
     */
    private int remaining;
    /**
     * Per-kind use counters that only grow here, apart from load; each use shortens the next trap
     * of that kind.
     */
    private int shockUses;
    private int pitUses;
    /**
     * Capped at 2; tranqTicks restarts at 900 on each hit, and tranqs drops to 0 when it runs out.
     */
    private int tranqs;
    private int tranqTicks;
    /**
     * Ticks since capture; at 120, loot drops and the entity is removed.
     */
    private int captureAge;
    /**
     * True while the trap's end clip plays, before kind returns to 0.
     */
    private boolean releasing;
    private boolean captured;
    private final HuntRageState rage = new HuntRageState(0.4F, 1200, 300);

    public ZinogreHunt(ZinogreEntity e) { this.e = e; }

    public boolean trapped() { return kind != 0; }
    public boolean pitfall() { return kind == 2; }
    public boolean captured() { return captured; }
    public boolean enraged() { return rage.enraged(); }

    public void participate(ServerPlayer p) {
        // A null owner is skipped entirely, so neither rewards nor the runtime record the hit.
        if (p == null) return; rewards.participate(p); CreatureOnlyRuntime.recordHuntHit(e, p);
    }

    public boolean trap(ServerPlayer owner, boolean pit) {
        // Only a shock trap is refused while powered; a pitfall skips this check.
        if (!pit && e.powered()) return false;
        // Requires a live, uncaptured, untrapped monster on the ground, out of deep water and not
        // ridden.
        if (!e.m_6084_() || captured || trapped() || !e.m_20096_() || e.deepWater() || e.rideState() != 0) return false;
        participate(owner);
        // A shock trap feeds one point of charge into the monster.
        if (!pit) e.addCharge(1);
        e.cancelMovement();
        kind = pit ? 2 : 1;
        releasing = false;
        // Each repeated trap of the same kind holds for a shorter time.
        int uses = pit ? pitUses++ : shockUses++;
        // The counter is read before its increment, so successive traps last 180, 145, 110, 75,
        // then 45 ticks, with 40 raised to the 45 floor.
        remaining = Math.max(45, 180 - uses * 35);
        // The bonus is added after the floor, so a fatigued third trap lasts 110 + 60 = 170 ticks.
        if (e.fatigued()) remaining += 60;
        // While an ailment owns the animation, the trap clip is not started; resumeAfterAilment
        // restores it later.
        if (!e.ailmentOwned) e.startAction(pit ? "pit_start" : "paralyze_start");
        // A monster that was already doubly tranquillised and weak is captured the moment the trap
        // lands.
        tryCapture();
        return true;
    }

    public void tranq(ServerPlayer owner) {
        if (captured || !e.m_6084_()) return;
        // Tranquillisers land without a trap, but capture still waits for remaining > 0, which
        // only trap() sets.
        participate(owner); tranqs = Math.min(2, tranqs + 1); tranqTicks = 900; tryCapture();
    }

    private void tryCapture() {
        // For example, with a maximum health of 4000, capture needs health of 1000 or less, two
        // tranqs and time left on the trap.
        if (captured || remaining <= 0 || tranqs < 2 || e.m_21223_() > e.m_21233_() * 0.25f) return;
        captured = true; captureAge = 0; remaining = 0; e.cancelMovement();
        // Clears status buildup, ailment ownership and target, so nothing else drives the captured
        // monster.
        StatusEngine.clear(e); e.ailmentOwned = false; e.markCaptured(); e.m_6710_(null); e.m_21557_(true);
        // kind is left as it was, so pitfall() still picks the pit variant of the sleep clip.
        e.startAction(pitfall() ? "pit_sleep_start" : "sleep_start"); rewards.seal(true);
    }

    public void damaged(float amount) {
        // Capture is retried first because this hit may have brought health under the threshold; a
        // captured monster gains no rage.
        tryCapture(); if (captured) return;
        if (e.powered()) rage.addDamage(amount, e.m_21233_());
    }
    public void forceRage() { if (e.powered()) rage.trigger(); }
    /**
     * A save, edit and load round trip zeroes Ticks and Announcement and keeps every other saved
     * rage field.
     */
    public void clearPoweredRage() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag(); rage.save(t); t.m_128405_("Ticks", 0); t.m_128379_("Announcement", false); rage.load(t); e.publishRage(0);
    }

    public boolean tick() {
        // Two tranqs must land within 900 ticks of each other, or the count resets.
        if (tranqTicks > 0 && --tranqTicks == 0) tranqs = 0;
        // The rage meter ticks and publishes every call, even while captured or trapped.
        int ticks = rage.tick();
        e.publishRage(ticks);
        if (captured) {
            e.m_6710_(null); e.m_21573_().m_26573_();
            // Once a sleep "start" clip finishes, it switches to the looping sleep clip.
            if (ended() && e.action().endsWith("start")) e.startAction(pitfall() ? "pit_sleep" : "sleep");
            if (++captureAge >= 120) { e.dropHuntLoot(true); e.m_146870_(); }
            return true;
        }
        if (trapped()) {
            // Stops navigation and horizontal speed; vertical velocity is clamped to zero or
            // below, so the monster can fall but not rise.
            e.m_21573_().m_26573_(); e.m_7910_(0); e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);
            if (remaining > 0) remaining--;
            tryCapture();
            // The countdown above still runs under an ailment; only the trap animation is left
            // alone.
            if (captured || e.ailmentOwned) return true;
            if (releasing) { if (ended()) { kind = 0; releasing = false; e.startAction("idle"); } return true; }
            // When time runs out, the end clip starts and the next ticks wait for it in the
            // releasing branch above.
            if (remaining <= 0) { releasing = true; e.startAction(pitfall() ? "pit_end" : "recover"); return true; }
            String a = e.action();
            // Restarts the loop when its clip ends, or when some unrelated action has replaced it.
            if (ended() || (!a.startsWith("pit_") && !a.startsWith("paralyze"))) e.startAction(pitfall() ? "pit_loop" : "paralyze");
            return true;
        }
        // The roar fires only in free movement, with no ailment and no rider.
        if (!e.ailmentOwned && e.rideState() == 0 && e.locomotion() && rage.takeAnnouncement()) { e.startAction("roar"); return true; }
        return false;
    }

    private boolean ended() { return e.actionAge(0) >= ZinogreAssets.get(e.action()).ticks(); }
    /**
     * For example, SLEEP at the start of a pitfall gives "pit_sleep_start", and STUN outside a pit
     * gives "stun". Any type other than SLEEP or PARALYSIS maps to "stun".
     */
    public String ailmentKey(StatusType t, boolean begin) {
        String base = t == StatusType.SLEEP ? "sleep" : t == StatusType.PARALYSIS ? "paralyze" : "stun";
        return (pitfall() ? "pit_" : "") + base + (begin ? "_start" : "");
    }
    public void resumeAfterAilment() {
        if (!trapped() || captured) return;
        e.startAction(remaining > 0 ? (pitfall() ? "pit_loop" : "paralyze") : (pitfall() ? "pit_end" : "recover"));
    }

    public void save(CompoundTag root) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Kind", kind); t.m_128405_("Remaining", remaining); t.m_128405_("ShockUses", shockUses); t.m_128405_("PitUses", pitUses);
        t.m_128405_("Tranqs", tranqs); t.m_128405_("TranqTicks", tranqTicks); t.m_128405_("CaptureAge", captureAge); t.m_128379_("Captured", captured); t.m_128379_("Releasing", releasing);
        rage.save(t); t.m_128365_("Rewards", rewards.save()); root.m_128365_("ZinogreHunt", t);
    }
    public void load(CompoundTag root) {
        CompoundTag t = root.m_128469_("ZinogreHunt");
        // Loaded values are clamped back into the ranges the rest of the class assumes: kind 0..2,
        // tranqs 0..2, and counters not below 0.
        kind = Math.max(0, Math.min(2, t.m_128451_("Kind"))); remaining = Math.max(0, t.m_128451_("Remaining")); shockUses = Math.max(0, t.m_128451_("ShockUses"));
        pitUses = Math.max(0, t.m_128451_("PitUses")); tranqs = Math.max(0, Math.min(2, t.m_128451_("Tranqs"))); tranqTicks = Math.max(0, t.m_128451_("TranqTicks"));
        captured = t.m_128471_("Captured"); captureAge = t.m_128451_("CaptureAge"); releasing = t.m_128471_("Releasing");
        rage.load(t); rewards.load(t.m_128469_("Rewards"));
        // Capture markers live on the entity rather than in this tag, so they are reapplied here.
        if (captured) { e.markCaptured(); e.m_21557_(true); }
        e.publishRage(rage.ticks());
    }
}
