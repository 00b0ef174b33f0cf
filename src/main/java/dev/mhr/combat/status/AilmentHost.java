/*
 * Lets an entity take over ailment damage and follow each control ailment through start, per-tick
 * age, end, final finish and restoration after a reload. Begin and end return extra entry and
 * recovery ticks.
 */
package dev.mhr.combat.status;

import net.minecraft.world.damagesource.DamageSource;

/** Optional callbacks for ailments that need entity-specific side effects. */
public interface AilmentHost {
    boolean receiveStatusDamage(DamageSource source, float amount);

    boolean canStartAilment();

    int beginAilment(StatusType type);

    void tickAilment(StatusType type, int age);

    int endAilment(StatusType type);

    void finishAilment();

    void restoreAilment(StatusType type, int age, int reaction);
}
