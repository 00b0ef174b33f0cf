/*
 * Collects damage until it reaches a set fraction of a maximum, then starts a rage lasting a fixed
 * number of ticks. When the rage counts down to zero a cooldown starts, and no damage counts
 * during the rage or the cooldown. Callers feed hits to addDamage, call tick once per tick, and
 * poll takeAnnouncement to learn that a rage began. save and load persist the counters, and load
 * clamps them to the policy.
 */
package dev.mhr.hunting;

import net.minecraft.nbt.CompoundTag;

/** Accumulates damage toward a timed rage that is followed by a cooldown. */
public final class HuntRageState {
    private final float damageFraction;
    private final int duration;
    private final int cooldownDuration;
    private float damage;
    private int ticks;
    private int cooldown;
    private boolean announcement;

    public HuntRageState(float damageFraction, int duration, int cooldownDuration) {
        // The fraction must be strictly between 0 and 1 and the duration positive; a zero cooldown
        // lets damage count again as soon as the rage ends.
        if (!Float.isFinite(damageFraction) || damageFraction <= 0.0F || damageFraction >= 1.0F
                || duration <= 0 || cooldownDuration < 0) throw new IllegalArgumentException("Invalid hunt rage policy");
        this.damageFraction = damageFraction;
        this.duration = duration;
        this.cooldownDuration = cooldownDuration;
    }

    public boolean enraged() {
        return ticks > 0;
    }

    public int ticks() {
        return ticks;
    }

    public void addDamage(float amount, float maxHealth) {
        // Damage taken while enraged or cooling down is discarded, not banked.
        if (!Float.isFinite(amount) || amount <= 0.0F || !Float.isFinite(maxHealth)
                || maxHealth <= 0.0F || enraged() || cooldown > 0) return;
        damage += amount;
        // For example, with fraction 0.25 and max 200, hits of 30 and 25 stay below 50; a further
        // 10 brings the total to 65 and starts a rage, and the extra 15 is dropped.
        if (damage >= maxHealth * damageFraction) {
            damage = 0.0F;
            trigger();
        }
    }

    public void trigger() {
        // Also callable directly: it restarts ticks at full duration but leaves damage and
        // cooldown as they are.
        ticks = duration;
        announcement = true;
    }

    /** Advances one tick and returns the remaining rage ticks. */
    public int tick() {
        // The cooldown counts down on every tick, not only after a rage.
        if (cooldown > 0) cooldown--;
        if (ticks <= 0) return ticks;
        // The cooldown starts only on the tick the rage reaches zero; with duration 3, calls
        // return 2, 1, 0 and the third call starts it.
        if (--ticks == 0) cooldown = cooldownDuration;
        return ticks;
    }

    /** Returns and clears the pending activation flag. */
    public boolean takeAnnouncement() {
        boolean result = announcement;
        announcement = false;
        return result;
    }

    public void save(CompoundTag tag) {
        tag.m_128350_("Damage", damage);
        tag.m_128405_("Ticks", ticks);
        tag.m_128405_("Cooldown", cooldown);
        tag.m_128379_("Announcement", announcement);
    }

    public void load(CompoundTag tag) {
        damage = Math.max(0.0F, tag.m_128457_("Damage"));
        // Saved ticks above the current duration are cut down to it, so a shorter policy shortens
        // a saved rage.
        ticks = Math.max(0, Math.min(duration, tag.m_128451_("Ticks")));
        cooldown = Math.max(0, Math.min(cooldownDuration, tag.m_128451_("Cooldown")));
        announcement = tag.m_128471_("Announcement");
    }
}
