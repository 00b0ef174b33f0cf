package dev.mhr.creature.runtime;

import java.util.ArrayList;
import java.util.List;

/** Lists every cue crossed between two action ages, so fast frames do not skip a cue. */
public final class ActionTimeline {
    public record Crossing(float age, int cycle) {}

    public static List<Crossing> crossed(float previous, float current, float duration, boolean loop, float cue) {
        // Ages must not run backwards. A negative previous age is allowed and is clamped to zero
        // when picking the first cycle.
        if (!Float.isFinite(previous) || !Float.isFinite(current) || !Float.isFinite(duration)
                || !Float.isFinite(cue) || current < 0f || current < previous || duration <= 0f
                || cue < 0f) throw new IllegalArgumentException("Invalid action cue clock");
        // In a loop, a cue at exactly duration would coincide with the next cycle's start.
        if (cue > duration || (loop && cue >= duration)) return List.of();
        ArrayList<Crossing> result = new ArrayList<>();
        int first = loop ? Math.max(0, (int) Math.floor(Math.max(0f, previous) / duration)) : 0;
        int last = loop ? (int) Math.floor(current / duration) : 0;
        // When too many cycles elapsed at once, only the latest cycle is reported.
        if (last - first > 32) first = last;
        for (int cycle = first; cycle <= last; cycle++) {
            float at = loop ? cycle * duration + cue : cue;
            // The lower bound is exclusive and the upper inclusive, so consecutive calls report
            // each cue once. For example, duration 2, cue 0.5, previous 1.0 and current 4.6 give
            // crossings at 2.5 and 4.5.
            if (at > previous + 1e-6f && at <= current + 1e-6f) result.add(new Crossing(at, cycle));
        }
        return List.copyOf(result);
    }

    private ActionTimeline() {}
}
