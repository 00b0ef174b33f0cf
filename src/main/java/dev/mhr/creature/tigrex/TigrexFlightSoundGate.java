package dev.mhr.creature.tigrex;

/**
 * Lets the wind cue play only once while a leap moves through its takeoff
 * and air phases.
 */
public final class TigrexFlightSoundGate {
    private int generation = Integer.MIN_VALUE;
    private boolean windPlayed;

    public void phase(TigrexEntity.Action action, int nextGeneration) {
        // Repeating the same generation is a no-op.
        if (generation == nextGeneration) return;
        generation = nextGeneration;
        // Entering LEAP_AIR keeps the flag, so wind already played at takeoff does not repeat. Any
        // other phase rearms it.
        if (action != TigrexEntity.Action.LEAP_AIR) windPlayed = false;
    }

    public boolean accept(TigrexEntity.Action action, String trigger) {
        // Other triggers and other actions always pass.
        if (!trigger.equals("48507327")
                || action != TigrexEntity.Action.LEAP_TAKEOFF
                        && action != TigrexEntity.Action.LEAP_AIR) return true;
        if (windPlayed) return false;
        windPlayed = true;
        return true;
    }
}
