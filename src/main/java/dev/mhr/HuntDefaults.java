/*
 * Holds fixed hunt tuning numbers and switches as public static final constants, with a private
 * constructor so the class cannot be instantiated; being compile-time constants, they are copied
 * into any code that reads them.
 */
package dev.mhr;

/** Fixed default values for hunt tuning. */
public final class HuntDefaults {
    public static final double DAMAGE = 1.0;
    public static final double PART_DURABILITY = 0.85;
    public static final double CAPTURE_HEALTH = 0.20;
    public static final int TRANQ_HITS = 2;
    public static final int TRANQ_WINDOW = 200;
    public static final int TRAP_DURATION = 1_200;
    public static final int REST_TICKS = 400;
    public static final int CORPSE_TICKS = 6_000;
    public static final int RIDE_TICKS = 1_200;
    public static final int RIDE_THRESHOLD = 45;
    public static final boolean WALL_BEHAVIOR = true;
    public static final boolean MASTER_RANK_MOVES = true;
    public static final boolean RIDING = true;

    private HuntDefaults() {
    }
}
