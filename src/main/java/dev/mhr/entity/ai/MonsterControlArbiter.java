/*
 * Maps a snapshot of monster flags to one controlling owner by fixed precedence.
 */
package dev.mhr.entity.ai;

/** Priority table deciding which subsystem controls a monster. */
public final class MonsterControlArbiter {
    public enum Owner { NONE, PREVIEW, STATUS, HUNT, DOWN, FLASH, RIDER, TERRAIN, SCRIPT, NATURAL }

    public record State(boolean alive, boolean captured, boolean preview, boolean ailment, boolean hunt,
                        boolean down, boolean flash, boolean riding, boolean terrain,
                        boolean scripted) { }

    /**
     * The first matching check wins: a dead or captured monster gets NONE whatever else is set,
     * hunt plus riding yields HUNT, and NATURAL is the fallback when no flag is set.
     */
    public static Owner resolve(State state) {
        if (!state.alive() || state.captured()) return Owner.NONE;
        if (state.preview()) return Owner.PREVIEW;
        if (state.ailment()) return Owner.STATUS;
        if (state.hunt()) return Owner.HUNT;
        if (state.down()) return Owner.DOWN;
        if (state.flash()) return Owner.FLASH;
        if (state.riding()) return Owner.RIDER;
        if (state.terrain()) return Owner.TERRAIN;
        if (state.scripted()) return Owner.SCRIPT;
        return Owner.NATURAL;
    }

    private MonsterControlArbiter() {}
}
