/*
 * Holds three constant tier values that rise from 400 to 1200, in a class that cannot be
 * instantiated.
 */
package dev.mhr.balance;

/** Balance multipliers per creature tier. */
public final class CreatureBalance {
    public static final double SMALL = 400.0;
    public static final double TERRITORIAL = 800.0;
    public static final double ELDER = 1200.0;

    private CreatureBalance() {
    }
}
