/*
 * Validates per-motion cue data read through Gson and answers timing queries for a motion against
 * an action clock, using the same wrapping for both kinds of query.
 */
package dev.mhr.creature.valstrax.audio;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-motion sound cues.
 * {@link #crossed} is edge-based and reports one-shot cues whose time falls in (previous, now], while
 * {@link #activeLoops} reports loop cues covering the current time on the same wrapped action clock.
 */
public final class ValstraxSoundTimeline {
    public enum Kind { ONE_SHOT, LOOP, TIMED }
    public record Cue(Kind kind, float start, float end, long trigger, String[] sounds, String joint,
                      float parameterTime, String timedType, float distance, String sourceTrack) {}
    public record Data(Map<String, Cue[]> motions) {}
    public record Fired(Cue cue, int cycle) {}

    private final Data data;

    public ValstraxSoundTimeline(Data data) {
        // Every cue needs a kind, at least one sound, and a finite, non-negative start no later
        // than its end; one bad cue rejects the whole timeline, naming its motion.
        if (data == null || data.motions == null) throw new IllegalArgumentException("Missing audio timeline");
        for (var entry : data.motions.entrySet()) for (var cue : entry.getValue())
            if (cue.kind == null || !Float.isFinite(cue.start) || !Float.isFinite(cue.end)
                || cue.start < 0f || cue.end < cue.start || cue.sounds == null || cue.sounds.length == 0)
                throw new IllegalArgumentException("Invalid cue " + entry.getKey()); this.data = data;
    }
    public static ValstraxSoundTimeline read(Reader reader) {
        return new ValstraxSoundTimeline(new Gson().fromJson(reader, Data.class));
    }
    /**
     * Unknown motions give an empty array; the clone keeps callers from reordering the stored
     * array.
     */
    public Cue[] cues(String source) { return data.motions.getOrDefault(source, new Cue[0]).clone(); }

    public List<Fired> crossed(String source, float previous, float now, float duration, boolean loop) {
        if (!Float.isFinite(previous) || !Float.isFinite(now) || !Float.isFinite(duration)
            || duration <= 0f || now < 0f) throw new IllegalArgumentException("Invalid action clock");
        if (now < previous) return List.of(); // Clock moved backwards: nothing was crossed.
        int current = loop ? (int)Math.floor(now / duration) : 0;
        // A negative previous is clamped only for the cycle index, so a cue at time 0 still fires
        // on the first call because its time exceeds previous.
        int first = loop ? Math.max(0, (int)Math.floor(Math.max(0f, previous) / duration)) : 0;
        if (current - first > 1) first = current; // More than one cycle skipped: only the current cycle is scanned.
        List<Fired> out = new ArrayList<>();
        for (int cycle = first; cycle <= current; cycle++) for (var cue : cues(source))
            if (cue.kind == Kind.ONE_SHOT && (!loop || cue.start < duration - 1.0e-6f)) {
                // Example: duration 2, previous 3.9 and now 4.1 scan cycles 1 and 2; a cue at 1.95
                // fires in cycle 1 at 3.95, and one at 0 fires in cycle 2 at 4.0.
                float when = cycle * duration + cue.start;
                if (when > previous && when <= now + 1.0e-6f) out.add(new Fired(cue, cycle));
            }
        return out;
    }

    public List<Cue> activeLoops(String source, float now, float duration, boolean loop) {
        if (!Float.isFinite(now) || !Float.isFinite(duration) || duration <= 0f || now < 0f)
            throw new IllegalArgumentException("Invalid loop clock");
        // A non-looping clock past its duration reports no loops; otherwise a cue's start is
        // inclusive and its end exclusive.
        if (!loop && now > duration) return List.of();
        float time = loop ? now % duration : now; List<Cue> out = new ArrayList<>();
        for (var cue : cues(source)) if (cue.kind == Kind.LOOP && time >= cue.start && time < cue.end) out.add(cue);
        return out;
    }
}
