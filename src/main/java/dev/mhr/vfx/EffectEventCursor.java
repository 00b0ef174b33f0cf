/*
 * Reads a clip's events in forward steps: begin binds a clip, a generation and a start age, and
 * each advance with that generation asks the clip for events between the last age and the new one,
 * then moves the mark.
 */
package dev.mhr.vfx;

import dev.mhr.animation.MotionClip;

import java.util.List;
import java.util.Objects;

/** Forward-only event cursor bound to one playback generation. */
public final class EffectEventCursor {
    private MotionClip clip;
    private long generation;
    private float previous;

    public void begin(MotionClip clip, long generation, float age, boolean emitStart) {
        if (!Float.isFinite(age) || age < 0f) throw new IllegalArgumentException("Invalid VFX clock");
        this.clip = Objects.requireNonNull(clip);
        this.generation = generation;
        // With emitStart at age zero the mark starts just below zero, so the first range reaches
        // past zero.
        previous = emitStart && age == 0f ? -Float.MIN_VALUE : age;
    }

    public List<MotionClip.Event> advance(long generation, float age) {
        if (!Float.isFinite(age) || age < 0f) throw new IllegalArgumentException("Invalid VFX clock");
        if (clip == null || this.generation != generation || age <= previous) return List.of();
        List<MotionClip.Event> events = clip.events(previous, age);
        previous = age;
        return events;
    }

    public void stop() { clip = null; }
}
