/*
 * Turns a JSON table of sound routes, keyed by trigger, into flat lists of timed playback
 * operations. plan walks each route tree recursively through visit, adding up decibel, cent and
 * millisecond offsets from every node and its inherited properties, and emits sound, stop and
 * loop-marker operations. Switch nodes pick a branch from caller-supplied group values, choice
 * nodes draw a weighted child, and sequence nodes either step through one child per call or, when
 * continuous, lay their children out back to back. A continuous node ends with a loop marker whose
 * LoopState is later passed to resume to plan the next pass. Choice history and sequence positions
 * are kept per node id on the instance, so repeated calls on one object give varying results.
 */
package dev.mhr.creature.runtime;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.RandomSource;

public final class CreatureSoundRoutes {

    /**
     * Maps each trigger to an array of root nodes; visit reads id, mode, props and inherited_props
     * from every node it reaches without checking that they exist.
     */
    private final JsonObject routes;

    public CreatureSoundRoutes(final JsonObject routes) {
        this.routes = Objects.requireNonNull(routes);
    }

    /** True when the trigger has a native route. */
    public boolean has(final String trigger) { return routes.has(trigger); }

    /** True when any node reachable from the trigger is marked continuous. */
    public boolean continuous(final String trigger) {
        // An unknown trigger answers false instead of iterating the null that getAsJsonArray would
        // return.
        if (!routes.has(trigger)) return false;
        for (final var route : routes.getAsJsonArray(trigger)) if (continuous(route.getAsJsonObject())) return true;
        return false;
    }

    private static boolean continuous(final JsonObject node) {
        if (node.has("continuous") && node.get("continuous").getAsBoolean()) return true;
        // Every case branch is searched whatever the switch values are, so the answer holds for
        // any selection.
        if (node.has("children")) for (final var child : node.getAsJsonArray("children")) if (continuous(child.getAsJsonObject())) return true;
        if (node.has("cases")) {
            for (final var branch : node.getAsJsonObject("cases").entrySet())
                for (final var child : branch.getValue().getAsJsonArray()) if (continuous(child.getAsJsonObject())) return true;
        }
        return false;
    }

    /** True when the trigger reaches at least one sound node. */
    public boolean hasPlayable(final String trigger) {
        if (!routes.has(trigger)) return false;
        for (final var route : routes.getAsJsonArray(trigger)) if (playable(route.getAsJsonObject())) return true;
        return false;
    }

    private static boolean playable(final JsonObject node) {
        // Like continuous, this looks through all switch cases, so a trigger may count as playable
        // even when the current switch values select a silent branch.
        if (node.get("mode").getAsString().equals("sound")) return true;
        if (node.has("children")) for (final var child : node.getAsJsonArray("children")) if (playable(child.getAsJsonObject())) return true;
        if (node.has("cases")) {
            for (final var branch : node.getAsJsonObject("cases").entrySet())
                for (final var child : branch.getValue().getAsJsonArray()) if (playable(child.getAsJsonObject())) return true;
        }
        return false;
    }

    /** Plans the operations for a trigger with no switch values set. */
    public List<Operation> plan(final String trigger, final RandomSource random) {
        // With an empty map every switch node falls back to its own default value.
        return plan(trigger, random, Map.of());
    }

    /** Plans the operations for a trigger using the given switch values; unset groups use each switch's default. */
    public List<Operation> plan(final String trigger, final RandomSource random, final Map<String, Long> switches) {
        final var result = new ArrayList<Operation>();
        if (routes.has(trigger)) {
            for (final var entry : routes.getAsJsonArray(trigger)) {
                final var node = entry.getAsJsonObject();
                // Marks where this route's operations begin, so only they are rewritten with the
                // route's bone.
                final int first = result.size();
                // Each route starts with an empty lineage, zero offsets and depth 0.
                visit(node, random, switches, result, new HashSet<>(), 0.0, 0.0, 0.0, 0);
                if (node.has("bone")) for (int i = first; i < result.size(); ++i) {
                    final var op = result.get(i);
                    result.set(i, attached(op, node.get("bone").getAsString()));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Only the bone changes; loop state and fade are carried over, so loop markers keep their bone
     * too.
     */
    private static Operation attached(final Operation op, final String bone) {
        return new Operation(op.sound(), op.target(), op.ancestors(), op.volume(), op.pitch(), op.delayTicks(),
                op.stop(), bone, op.durationMillis(), op.loop(), op.fade());
    }

    /** Plans the next repetition of a looping subtree, attaching every operation to the given bone. */
    public List<Operation> resume(
            final LoopState state,
            final RandomSource random,
            final Map<String, Long> switches,
            final String bone
    ) {
        final var result = new ArrayList<Operation>();
        // Millis starts at 0 because repeat stripped the delays from the stored copy; db and cents
        // are the values from before the looping node, whose own props visit adds again.
        visit(state.node(), random, switches, result, state.ancestry(), state.db(), state.cents(), 0.0, 0);
        return result.stream().map(op -> attached(op, bone)).toList();
    }

    private static double number(final JsonObject object, final String key) {
        // A missing key counts as 0.0, so an absent property adds nothing to the running totals.
        return object.has(key) ? object.get(key).getAsDouble() : 0.0;
    }

    private void visit(
            final JsonObject node,
            final RandomSource random,
            final Map<String, Long> switches,
            final List<Operation> result,
            final Set<Long> lineage,
            double db,
            double cents,
            double millis,
            final int depth
    ) {
        // The root is depth 0 and each child level adds one, so a tree nested more than 64 levels
        // below its root is rejected.
        if (depth > 64) throw new IllegalArgumentException("Native sound route exceeds depth limit");
        final double beforeDb = db, beforeCents = cents;
        // Copied so that sibling branches do not see each other's ids.
        final var path = new HashSet<>(lineage);
        final long id = node.get("id").getAsLong();
        path.add(id);
        if (node.has("inherited_ids")) for (final var value : node.getAsJsonArray("inherited_ids")) path.add(value.getAsLong());
        final var props = node.getAsJsonObject("props");
        db += number(props, "Volume");
        cents += number(props, "Pitch");
        // DelayTime is added as milliseconds and InitialDelay is scaled by 1000; for example
        // DelayTime 200 with InitialDelay 0.5 adds 700 ms.
        millis += number(props, "DelayTime") + 1000.0 * number(props, "InitialDelay");
        for (final var value : node.getAsJsonArray("inherited_props")) {
            final var parent = value.getAsJsonObject();
            db += number(parent, "Volume");
            cents += number(parent, "Pitch");
            millis += number(parent, "DelayTime") + 1000.0 * number(parent, "InitialDelay");
        }
        final var mode = node.get("mode").getAsString();
        // A silence node has already added its offsets but emits nothing.
        if (mode.equals("silence")) return;
        // Operation 1 emits a stop aimed at the node's target; other operations emit nothing,
        // except operation 4, which falls through and is treated as a container of its children.
        if (mode.equals("action") && node.get("operation").getAsInt() != 4) {
            if (node.get("operation").getAsInt() == 1) result.add(new Operation("", node.get("target").getAsLong(),
                    Set.copyOf(path), 0.0f, 1.0f, Math.max(0, (int) Math.round(millis / 50.0)), true, "", 0.0, null, null));
            return;
        }
        if (mode.equals("sound")) {
            // Decibels to linear gain, cents to a pitch ratio.
            final float volume = (float) Math.pow(10.0, db / 20.0);
            // For example -6 dB gives a gain of about 0.501 and +1200 cents gives a pitch ratio of
            // 2.0.
            final float pitch = (float) Math.pow(2.0, cents / 1200.0);
            if (!Float.isFinite(volume) || !Float.isFinite(pitch) || pitch <= 0.0f)
                throw new IllegalArgumentException("Invalid native sound gain/pitch");
            // Delay uses 50 ms ticks rounded to nearest, so 125 ms becomes 3 ticks and negative
            // totals become 0; duration is divided by pitch, so 1000 ms at pitch 2.0 lasts 500 ms.
            result.add(new Operation(node.get("sound").getAsString(), id, Set.copyOf(path), volume, pitch,
                    Math.max(0, (int) Math.round(millis / 50.0)), false, "", number(node, "duration_ms") / pitch, null, null));
            return;
        }
        var children = node.getAsJsonArray("children");
        // The group's value, or the node's default, is turned into a string to look up the case
        // key; with no matching case the node plays nothing.
        if (mode.equals("switch") && node.has("cases")) {
            final String selected = Long.toString(switches.getOrDefault(node.get("group").getAsString(),
                    node.get("default").getAsLong()));
            final var branches = node.getAsJsonObject("cases");
            children = branches.has(selected) ? branches.getAsJsonArray(selected) : null;
        }
        if (children == null || children.isEmpty()) return;
        if (mode.equals("choice")) {
            if (node.has("shuffle") && node.get("shuffle").getAsBoolean())
                throw new IllegalArgumentException("Native shuffle requires playlist support");
            final var weights = node.getAsJsonArray("weights");
            long total = 0;
            int eligible = 0;
            for (final var weight : weights) if (weight.getAsLong() > 0) eligible++;
            // The repeat window is capped at one less than the number of positively weighted
            // children, so at least one child stays drawable; weights [3, 1, 0] with avoid_repeat
            // 5 give eligible 2 and avoid 1.
            int avoid = Math.max(0, Math.min(eligible - 1,
                    node.has("avoid_repeat") ? node.get("avoid_repeat").getAsInt() : 0));
            // History is kept per node id across calls and trimmed to the current window before
            // use.
            final var history = recent.computeIfAbsent(id, unused -> new ArrayList<>());
            while (history.size() > avoid) history.remove(0);
            for (int i = 0; i < children.size(); ++i) if (!history.contains(i))
                total += Math.max(0L, weights.get(i).getAsLong());
            if (total <= 0) throw new IllegalArgumentException("Empty native weighted sound choice");
            // Draw is the product of m_188500_() and the total, truncated; with weights [3, 1] and
            // no history, a product of 3.2 gives draw 3, which stays at 0 after index 0 and goes
            // below zero at index 1, selecting it.
            long draw = (long) (random.m_188500_() * total);
            int selected = -1;
            for (int i = 0; i < children.size(); ++i) {
                if (history.contains(i)) continue;
                draw -= Math.max(0L, weights.get(i).getAsLong());
                if (draw < 0) { selected = i; break; }
            }
            if (selected < 0) throw new IllegalArgumentException("Invalid native sound weights");
            // Appending and then trimming leaves only the last avoid picks, which the next call
            // skips.
            history.add(selected);
            while (history.size() > avoid) history.remove(0);
            final int first = result.size();
            visit(children.get(selected).getAsJsonObject(), random, switches, result, path, db, cents, millis, depth + 1);
            if (node.has("continuous") && node.get("continuous").getAsBoolean()) {
                final int transition = (int) number(node, "transition_mode");
                if (transition < 0 || transition > 4)
                    throw new IllegalArgumentException("Unsupported continuous native transition " + transition);
                // Child tracks the latest end time in milliseconds, with ticks turned back into ms
                // at 50 each.
                double child = millis, longest = 0.0;
                for (int i = first; i < result.size(); ++i) {
                    final var op = result.get(i);
                    if (op.loop() != null || op.stop() || op.durationMillis() <= 0.0)
                        throw new IllegalArgumentException("Continuous native random requires timed one-shot children");
                    child = Math.max(child, op.delayTicks() * 50 + op.durationMillis());
                    longest = Math.max(longest, op.durationMillis());
                }
                // Gap is transition_ms plus a random point between transition_min and
                // transition_max, never below zero.
                double gap = Math.max(0.0, number(node, "transition_ms") + number(node, "transition_min")
                        + random.m_188500_() * (number(node, "transition_max") - number(node, "transition_min")));
                final int loops = node.has("loops") ? node.get("loops").getAsInt() : 1;
                // Loops 0 means repeat without end, since repeat keeps 0 unchanged; more tells
                // each pass whether another follows.
                final boolean more = loops == 0 || loops > 1;
                if (transition == 1 || transition == 2) {
                    // Fade modes 1 and 2 overlap the next pass, so the gap is capped 50 ms short
                    // of the longest child; with a 400 ms child a 1000 ms gap becomes 350 ms.
                    gap = Math.min(gap, Math.max(0.0, longest - 50.0));
                    for (int i = first; i < result.size(); ++i) {
                        final var op = result.get(i);
                        result.set(i, new Operation(op.sound(), op.target(), op.ancestors(), op.volume(),
                                op.pitch(), op.delayTicks(), op.stop(), op.bone(), op.durationMillis(), null,
                                new Fade(transition, gap, node.has("resumed") && node.get("resumed").getAsBoolean(), more)));
                    }
                }
                // Mode 3 waits the gap after the end, modes 1 and 2 start the gap early to
                // overlap, and modes 0 and 4 start right at the end; an end of 1000 ms with a 200
                // ms gap gives 1200, 800 or 1000.
                final double next = child + (transition == 3 ? gap : transition == 1 || transition == 2 ? -gap : 0.0);
                // Lineage and the pre-node db and cents are passed on, because visiting the stored
                // copy adds the node's id and props again.
                repeat(node, result, path, lineage, beforeDb, beforeCents, id, next, loops);
                return;
            }
            return;
        }
        if (mode.equals("sequence")) {
            // A sequence node must carry a continuous flag, since it is read without a has check.
            if (node.get("continuous").getAsBoolean()) {
                final int transition = (int) number(node, "transition_mode");
                if (transition < 0 || transition > 4)
                    throw new IllegalArgumentException("Unsupported continuous native transition " + transition);
                final int loops = node.has("loops") ? node.get("loops").getAsInt() : 1;
                double cursor = millis; int childIndex = 0;
                for (final var child_entry : children) {
                    final int first = result.size();
                    // Each child starts at the cursor, which is where the previous child ended,
                    // adjusted by its gap.
                    visit(child_entry.getAsJsonObject(), random, switches, result, path, db, cents, cursor, depth + 1);
                    double end = cursor, longest = 0.0;
                    for (int i = first; i < result.size(); ++i) {
                        final var op = result.get(i);
                        if (op.loop() != null) throw new IllegalArgumentException("Nested continuous native sequence");
                        if (!op.stop() && op.durationMillis() <= 0.0)
                            throw new IllegalArgumentException("Continuous native sequence lacks decoded duration");
                        end = Math.max(end, op.delayTicks() * 50 + op.durationMillis());
                        longest = Math.max(longest, op.durationMillis());
                    }
                    double gap = Math.max(0.0, number(node, "transition_ms") + number(node, "transition_min")
                            + random.m_188500_() * (number(node, "transition_max") - number(node, "transition_min")));
                    if (transition == 1 || transition == 2) {
                        gap = Math.min(gap, Math.max(0.0, longest - 50.0));
                        // A child fades in unless it is the first one of the first pass.
                        final boolean incoming = childIndex > 0 || node.has("resumed") && node.get("resumed").getAsBoolean();
                        // A child fades out unless it is the last one of the final pass.
                        final boolean outgoing = childIndex < children.size() - 1 || loops == 0 || loops > 1;
                        for (int i = first; i < result.size(); ++i) {
                            final var op = result.get(i);
                            if (op.stop()) throw new IllegalArgumentException("Crossfade sequence requires timed one-shot children");
                            result.set(i, new Operation(op.sound(), op.target(), op.ancestors(), op.volume(),
                                    op.pitch(), op.delayTicks(), false, op.bone(), op.durationMillis(), null,
                                    new Fade(transition, gap, incoming, outgoing)));
                        }
                    }
                    cursor = end + (transition == 3 ? gap : transition == 1 || transition == 2 ? -gap : 0.0);
                    ++childIndex;
                }
                repeat(node, result, path, lineage, beforeDb, beforeCents, id, cursor, loops);
                return;
            }
            // A non-continuous sequence plays one child per call in round-robin order; with three
            // children the stored counter goes 0, 1, 2, then 3 wraps back to index 0.
            final int index = Math.floorMod(sequences.getOrDefault(id, 0), children.size());
            sequences.put(id, index + 1);
            visit(children.get(index).getAsJsonObject(), random, switches, result, path, db, cents, millis, depth + 1);
            return;
        }
        // Any other mode, including switch and action 4, plays all its children together from the
        // same start time.
        for (final var child : children) visit(child.getAsJsonObject(), random, switches, result, path, db, cents, millis, depth + 1);
    }

    /**
     * Emits a loop marker whose stored node is a copy set up for the next pass, but only when more
     * passes remain.
     */
    private static void repeat(final JsonObject node, final List<Operation> result, final Set<Long> path,
                               final Set<Long> lineage, final double db, final double cents, final long id,
                               final double next, final int loops) {
        if (loops == 0 || loops > 1) {
            final var repeated = node.deepCopy();
            repeated.addProperty("loops", loops == 0 ? 0 : loops - 1);
            repeated.addProperty("resumed", true);
            // The node's delays are removed so the next pass starts when the marker fires instead
            // of waiting again.
            repeated.getAsJsonObject("props").remove("InitialDelay");
            repeated.getAsJsonObject("props").remove("DelayTime");
            for (final var inherited : repeated.getAsJsonArray("inherited_props")) {
                inherited.getAsJsonObject().remove("InitialDelay");
                inherited.getAsJsonObject().remove("DelayTime");
            }
            // The marker is rounded up to whole ticks and never earlier than 1 tick; next at 1010
            // ms gives 21 ticks.
            result.add(new Operation("", id, Set.copyOf(path), 0.0f, 1.0f, Math.max(1, (int) Math.ceil(next / 50.0)),
                    false, "", 0.0, new LoopState(repeated, Set.copyOf(lineage), db, cents), null));
        }
    }

    /**
     * Sound and stop operations leave loop null, stop operations have an empty sound, and loop
     * markers have an empty sound with zero volume and a non-null loop.
     */
    public record Operation(
            String sound,
            long target,
            Set<Long> ancestors,
            float volume,
            float pitch,
            int delayTicks,
            boolean stop,
            String bone,
            double durationMillis,
            LoopState loop,
            Fade fade
    ) {}

    /**
     * Node is the prepared copy to revisit, ancestry excludes the node's own id, and db and cents
     * hold the offsets from before that node.
     */
    public record LoopState(JsonObject node, Set<Long> ancestry, double db, double cents) {}
    /**
     * Mode is the transition mode of the node that made it, millis the capped overlap, and the
     * flags say whether this part fades in or out.
     */
    public record Fade(int mode, double millis, boolean fadeIn, boolean fadeOut) {}

    /**
     * Recent picks per choice node id, holding child indexes that the next draw skips.
     */
    private final Map<Long, List<Integer>> recent = new HashMap<>();
    /**
     * Next round-robin position per sequence node id.
     */
    private final Map<Long, Integer> sequences = new HashMap<>();
}
