/*
 * Computes from a profile's action definitions which events with unparent_after start, and which
 * layer emissions fall due, between two clock values across loop cycles. startsBetween and between
 * use the half-open interval (previous, current], so back-to-back calls sharing an endpoint report
 * each time once. lastBirth and ownerExpired tell when a layer stops emitting and when an emitted
 * effect should go. Results are sorted by age and limited to 4096, and catch-up is bounded.
 */
package dev.mhr.vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Deterministic event-time arithmetic for profile-driven VFX. */
public final class NodeEffectTimeline {
    public record Birth(NodeEffectProfile.Event event, NodeEffectProfile.Layer layer,
            float age, long cycle, int ordinal, String effect) {}

    public record Start(NodeEffectProfile.Event event, float age, long cycle) {}

    /**
     * A finite tail lets a range event's emissions outlast the event end; it needs finish_emitters
     * and a layer that is neither continuous nor tied to the event.
     */
    private static boolean finiteTail(NodeEffectProfile.Event event, NodeEffectProfile.Layer layer) {
        return event.finish_emitters() && !layer.continuous() && !layer.tied_event();
    }

    /** Starts of events with an unparent time in (previous, current], with bounded loop catch-up. */
    public static List<Start> startsBetween(NodeEffectProfile profile, String action,
            float previous, float current) {
        if (!Float.isFinite(previous) || !Float.isFinite(current) || current < previous) {
            throw new IllegalArgumentException("VFX provider clock");
        }
        NodeEffectProfile.Action definition = profile.action(action);
        if (definition == null || previous == current) return List.of();
        ArrayList<Start> result = new ArrayList<>();
        for (NodeEffectProfile.Event event : definition.events()) {
            if (event.unparent_after() == null) continue;
            float offset = event.start() + event.delay();
            // Loop cycles are those whose start, offset plus cycle times duration, may lie in the
            // interval. For example, duration 10, offset 2, previous 15 and current 31 give first
            // floor(1.3)+1 = 2 and last floor(2.9) = 2, so there is one start at 22. A one-shot
            // action checks only cycle 0.
            long first = definition.loop() ? Math.max(0L, (long) Math.floor((previous - offset)
                    / definition.duration()) + 1L) : 0L;
            long last = definition.loop() ? (long) Math.floor((current - offset)
                    / definition.duration()) : 0L;
            if (last - first > 100L) throw new IllegalArgumentException("VFX provider catch-up exceeds bound");
            for (long cycle = first; cycle <= last; cycle++) {
                float age = cycle * definition.duration() + offset;
                if (age > previous && age <= current) {
                    result.add(new Start(event, age, cycle));
                    if (result.size() > 4096) throw new IllegalArgumentException("VFX provider overflow");
                }
            }
        }
        result.sort(Comparator.comparingDouble(Start::age));
        return List.copyOf(result);
    }

    public static float lastBirth(NodeEffectProfile.Event event, NodeEffectProfile.Layer layer,
            NodeEffectProfile.Action definition, long cycle) {
        float base = cycle * definition.duration() + event.start() + event.delay() + layer.delay();
        // Integer division makes each batch share one time: 7 emissions in batches of 3 put the
        // last batch 2 intervals after base.
        float last = base + (layer.emissions() - 1) / Math.max(1, layer.batch()) * layer.interval();
        // In range mode a continuous layer lasts to the event end, and a layer without a finite
        // tail is cut off there.
        if (event.mode().equals("range")) {
            float rangeEnd = cycle * definition.duration() + event.end();
            if (layer.continuous()) last = rangeEnd;
            else if (!finiteTail(event, layer)) last = Math.min(last, rangeEnd);
        }
        return last;
    }

    public static boolean ownerExpired(Birth birth, NodeEffectProfile.Action definition,
            float nodeAge, boolean present, boolean sameAction) {
        return ownerExpired(birth, definition, nodeAge, present, sameAction, false);
    }

    /** Tied or still-following layers expire once their owner leaves the action; tied ones also at event end. */
    public static boolean ownerExpired(Birth birth, NodeEffectProfile.Action definition,
            float nodeAge, boolean present, boolean sameAction,
            boolean released) {
        if ((birth.layer().tied_event() || birth.layer().follow() && !released)
                && (!present || !sameAction)) return true;
        // Untied layers that passed the check above never expire by age.
        if (!birth.layer().tied_event()) return false;
        // Tied layers end at the cycle's event end in range mode and otherwise at the cycle's end.
        // For example, cycle 2, duration 10 and end 4 give node age 24. A null definition ends
        // them at once.
        return definition == null || nodeAge >= birth.cycle() * definition.duration()
                + (birth.event().mode().equals("range") ? birth.event().end() : definition.duration());
    }

    /** Emission births in the half-open interval (previous, current]. */
    public static List<Birth> between(NodeEffectProfile profile, String action,
            float previous, float current) {
        if (!Float.isFinite(previous) || !Float.isFinite(current) || current < previous) {
            throw new IllegalArgumentException("VFX clock");
        }
        NodeEffectProfile.Action definition = profile.action(action);
        if (definition == null) return List.of();
        if (current == previous) return List.of();
        // maximumDelay is the latest offset within a cycle at which any emission can occur, so the
        // first cycle reaches back far enough to include earlier cycles still emitting after
        // previous.
        float maximumDelay = 0f;
        for (NodeEffectProfile.Event event : definition.events()) {
            for (String effectId : event.effects()) {
                for (NodeEffectProfile.Layer layer : profile.effect(effectId).layers()) {
                    maximumDelay = Math.max(maximumDelay, event.mode().equals("range")
                            && !finiteTail(event, layer) ? event.end()
                            : event.start() + event.delay() + layer.delay()
                            + (layer.emissions() - 1) / Math.max(1, layer.batch())
                            * layer.interval());
                }
            }
        }
        long first = definition.loop() ? (long) Math.floor((previous - maximumDelay)
                / definition.duration()) : 0L;
        first = Math.max(0L, first);
        long last = definition.loop() ? (long) Math.floor(current / definition.duration()) : 0L;
        last = Math.max(0L, last);
        // Besides the 100-cycle bound, one query may span at most 1200 time units.
        if (last - first > 100L || current - previous > 1200f) {
            throw new IllegalArgumentException("VFX catch-up exceeds bound");
        }
        ArrayList<Birth> result = new ArrayList<>();
        for (long cycle = first; cycle <= last; cycle++) {
        for (NodeEffectProfile.Event event : definition.events()) {
            for (String effectId : event.effects()) {
                for (NodeEffectProfile.Layer layer : profile.effect(effectId).layers()) {
                    float base = cycle * definition.duration() + event.start()
                            + event.delay() + layer.delay();
                    int count = layer.emissions();
                    int batch = Math.max(1, layer.batch());
                    // A continuous range layer ignores its emission count and fills the range:
                    // range 0..3, interval 1 and batch 2 give (1 + 3) * 2 = 8.
                    if (event.mode().equals("range") && layer.continuous()
                            && layer.interval() > 0f) {
                        count = (int) Math.min(Integer.MAX_VALUE,
                                (1.0 + Math.floor((event.end() - event.start())
                                        / layer.interval())) * batch);
                    }
                    // Jumps past batches timed at or before previous: base 0, interval 2, batch 3
                    // and previous 5 give floor(2.5)+1 = 3 batches skipped, so the first ordinal
                    // is 9, at age 6.
                    int firstOrdinal = layer.interval() > 0f ? Math.max(0, (int)
                            Math.floor((previous - base) / layer.interval()) + 1) * batch : 0;
                    for (int ordinal = firstOrdinal; ordinal < count; ordinal++) {
                        float age = base + ordinal / batch * layer.interval();
                        // With a positive interval, later ordinals are never earlier, so the first
                        // age past current, or at or past the range end without a finite tail,
                        // ends this layer.
                        if (age > current || event.mode().equals("range") && !finiteTail(event, layer)
                                && age >= cycle * definition.duration() + event.end()) break;
                        if (age > previous) {
                            result.add(new Birth(event, layer, age, cycle, ordinal, effectId));
                            if (result.size() > 4096) throw new IllegalArgumentException("VFX emission query overflow");
                        }
                    }
                }
            }
        }
        }
        result.sort(Comparator.comparingDouble(Birth::age));
        return List.copyOf(result);
    }

    private NodeEffectTimeline() {}
}
