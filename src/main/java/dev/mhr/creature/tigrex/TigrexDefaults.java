/*
 * Holds constant defaults for the Tigrex tunables as static finals; the private constructor means
 * the class is never instantiated.
 */
package dev.mhr.creature.tigrex;

/** Default values for the Tigrex tunables. */
public final class TigrexDefaults {
    public static final double DAMAGE = 1.0D;
    public static final double RETREAT_HEALTH = 0.25D;
    public static final double RECOVER_HEALTH = 0.45D;
    public static final double HEAL_CAP = 0.12D;
    public static final int RETREAT_DISTANCE = 56;
    public static final int RETREAT_COOLDOWN = 2400;
    public static final int HEAL_PERIOD = 100;
    public static final boolean NATURAL_SPAWNING = true;
    private TigrexDefaults() {}
}
