/*
 * Maps a health fraction to a charge amount, with master rank using four larger tiers.
 */
package dev.mhr.creature.zinogre;

import net.minecraft.util.Mth;

/** Charge collection amount, larger at lower health fractions. */
final class ZinogreCharge {
    static final int FULL = 100;
    static int collection(float healthFraction, boolean masterRank) {
        float percent = Mth.m_14036_(healthFraction, 0, 1) * 100;
        if (!masterRank) return percent <= 40 ? 20 : 10;
        // For a master rank Zinogre at 0.8 health, 80 exceeds 75 but not 95, which gives 17.
        return percent <= 40 ? 25 : percent <= 75 ? 20 : percent <= 95 ? 17 : 15;
    }
    private ZinogreCharge() {}
}
