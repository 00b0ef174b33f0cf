/*
 * Runs a per-tick survival state machine that turns a Context snapshot plus its own counters into
 * a mode and one-shot flags for the caller. tick tests the cases in a fixed priority order:
 * terminal, controlled, deep water, staying asleep, retreat ending at the nest, retreat giving up,
 * entering retreat, combat, then wander. modeTicks, lostTicks and retreatCooldown carry over
 * between calls, so tick is meant to run once per game tick. resetAfterLoad clears them, and
 * mayRecycle reads the current mode together with the Rules thresholds.
 */
package dev.mhr.creature.tigrex;

import java.util.Objects;

/** Survival/wild-animation lifecycle with hysteresis and explicit priorities. */
public final class TigrexEcology {
    public enum Mode { WANDER, COMBAT, RETREAT, SLEEP, SEEK_SHORE, CONTROLLED, TERMINAL }

    public record Rules(double retreatHealth, double wakeHealth, int retreatTimeout, int lostTargetTicks,
            int shoreTimeout, int sleepHealPeriod, int minimumWildAge, int farAwayTicks, double recycleDistance) {
        public Rules {
            // The negated comparisons also reject NaN. retreatHealth must lie strictly between 0
            // and wakeHealth, which gives the hysteresis gap between starting a retreat and
            // waking.
            if (!(retreatHealth > 0) || !(retreatHealth < wakeHealth) || !(wakeHealth <= 1)
                    || retreatTimeout < 1 || lostTargetTicks < 1 || shoreTimeout < 1
                    || sleepHealPeriod < 1 || minimumWildAge < 1 || farAwayTicks < 1
                    || !Double.isFinite(recycleDistance) || recycleDistance <= 0) {
                throw new IllegalArgumentException("Ecology rules");
            }
        }
        /**
         * By default a retreat starts at 0.25 health, and sleep lasts until health reaches 0.5.
         */
        public static Rules defaults() { return new Rules(0.25, 0.5, 600, 200, 240, 40, 2_400, 1_200, 160); }
    }

    public record Context(double healthFraction, boolean target, boolean hit, boolean deepWater,
            boolean controlled, boolean terminal, boolean nestReached, boolean pathFailed) {
        public Context {
            if (!Double.isFinite(healthFraction) || healthFraction < 0 || healthFraction > 1) {
                throw new IllegalArgumentException("Health fraction");
            }
        }
    }

    public record Decision(Mode mode, boolean changed, boolean chooseNest, boolean chooseShore,
            boolean heal, boolean stopNavigation) {}

    private final Rules rules;
    private Mode mode = Mode.WANDER;
    /**
     * Counts ticks in the current mode. It is reset to 0 on a mode change and on each new shore
     * path request.
     */
    private int modeTicks;
    /**
     * Saturates at lostTargetTicks and drops to 0 whenever a target is seen.
     */
    private int lostTicks;
    /**
     * While above zero, no new retreat can start.
     */
    private int retreatCooldown;

    public TigrexEcology(Rules rules) { this.rules = Objects.requireNonNull(rules); }

    public Mode mode() { return mode; }

    public Decision tick(Context c) {
        Mode previous = mode;
        boolean nest = false; boolean shore = false; boolean heal = false;
        // The decrement runs before any new cooldown is set. A cooldown of 600 set on one tick
        // therefore allows a retreat again on the 600th tick after it.
        if (retreatCooldown > 0) --retreatCooldown;
        // With lostTargetTicks 200, combat holds for 199 targetless ticks and falls to wander on
        // the 200th.
        lostTicks = c.target() ? 0 : Math.min(rules.lostTargetTicks, lostTicks + 1);
        // A sleeper that is disturbed gets a cooldown, so it does not flee straight back into
        // retreat.
        if (previous == Mode.SLEEP && (c.hit() || c.target())) retreatCooldown = rules.retreatTimeout;
        if (c.terminal() || previous == Mode.TERMINAL) mode = Mode.TERMINAL;
        else if (c.controlled()) mode = Mode.CONTROLLED;
        else if (c.deepWater()) {
            mode = Mode.SEEK_SHORE;
            // A new shore path is requested on entry, on path failure, or once modeTicks reaches
            // shoreTimeout.
            shore = previous != mode || c.pathFailed() || modeTicks >= rules.shoreTimeout;
            if (shore) modeTicks = 0;
        } else if (previous == Mode.SLEEP && !c.hit() && !c.target() && c.healthFraction() < rules.wakeHealth()) {
            // The checked modeTicks is the value before this tick's increment. With period 40,
            // healing happens at 40, 80 and so on, and never on the entry tick.
            mode = Mode.SLEEP; heal = modeTicks > 0 && modeTicks % rules.sleepHealPeriod() == 0;
        } else if (previous == Mode.RETREAT && !c.hit() && c.nestReached() && !c.target()) {
            mode = Mode.SLEEP;
        } else if (previous == Mode.RETREAT && (c.pathFailed() || modeTicks >= rules.retreatTimeout())) {
            // Giving up a retreat starts the cooldown, so the next low-health tick does not
            // re-enter retreat at once.
            retreatCooldown = rules.retreatTimeout(); mode = c.target() ? Mode.COMBAT : Mode.WANDER;
        } else if (c.healthFraction() <= rules.retreatHealth() && retreatCooldown == 0
                && !(previous == Mode.SLEEP && c.hit())) {
            // nest is true only on the tick retreat begins. A sleeper that was just hit is
            // excluded from retreat and goes to combat instead.
            mode = Mode.RETREAT; nest = previous != mode;
        } else if (c.target() || c.hit() || previous == Mode.COMBAT && lostTicks < rules.lostTargetTicks) {
            mode = Mode.COMBAT;
        } else mode = Mode.WANDER;

        boolean changed = mode != previous;
        // The cap keeps the counter from overflowing during very long stays.
        if (changed) modeTicks = 0; else modeTicks = Math.min(Integer.MAX_VALUE - 1, modeTicks + 1);
        // Navigation stops on any mode change as well as in the stationary modes.
        boolean stop = mode == Mode.SLEEP || mode == Mode.TERMINAL || mode == Mode.CONTROLLED || changed;
        return new Decision(mode, changed, nest, shore, heal, stop);
    }

    /** Resets the lifecycle state to wandering with cleared counters. */
    public void resetAfterLoad() {
        mode = Mode.WANDER; retreatCooldown = 0; lostTicks = 0; modeTicks = 0;
    }

    public boolean mayRecycle(boolean natural, boolean persistent, boolean huntActive, boolean riding,
            boolean rewardsPending, int age, int farTicks, double nearestPlayerDistance) {
        // Recycling needs every flag to allow it and a mode of WANDER, SLEEP or SEEK_SHORE. A NaN
        // distance is refused, and the distance must be strictly beyond recycleDistance.
        return natural && !persistent && !huntActive && !riding && !rewardsPending
                && mode != Mode.COMBAT && mode != Mode.RETREAT && mode != Mode.CONTROLLED && mode != Mode.TERMINAL
                && age >= rules.minimumWildAge() && farTicks >= rules.farAwayTicks()
                && !Double.isNaN(nearestPlayerDistance) && nearestPlayerDistance > rules.recycleDistance();
    }
}
