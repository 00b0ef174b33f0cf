/*
 * Tracks one multi-phase monster action. begin() loads a phase queue and exposes the first
 * expected phase, next() advances it, and enter()/consume() follow the key and generation actually
 * playing while handing out non-decreasing time slices. Contact, heading and hit-target state
 * belongs to the action and is reset by cancel(). recover() ends the phases but keeps that state
 * and the initial phase, and it arms a deadline checked by recoveryReady().
 */
package dev.mhr.entity.ai;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class MonsterActionRuntime {
    public enum Origin { NATURAL, RIDER, SCRIPT }
    /**
     * advanced() holds only for a slice of positive length.
     */
    public record Frame(float from, float to) { public boolean advanced() { return to > from; } }

    private final Deque<String> phases = new ArrayDeque<>();
    private String expected;
    private String initial;
    private boolean contactStarted;
    private boolean headingLocked;
    private final Set<UUID> hitTargets = new HashSet<>();
    private String action;
    private Origin origin;
    /**
     * A generation of -1 with a null action means nothing has been entered, so the first consume()
     * enters.
     */
    private int generation = -1;
    private float cursor;
    /**
     * -1 means no recovery is pending.
     */
    private long recoveryUntil = -1L;

    /**
     * Input is validated before any state changes. The first phase moves out of the queue into
     * expected, so peek() then shows the second phase.
     */
    public String begin(List<String> sequence, Origin owner) {
        if (sequence.isEmpty() || sequence.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("An action requires valid phases");
        }
        cancel();
        origin = Objects.requireNonNull(owner);
        phases.addAll(sequence);
        expected = phases.removeFirst();
        initial = expected;
        return expected;
    }

    public void enter(String key, int nextGeneration) {
        // A key other than the expected phase abandons the planned action. When nothing is
        // expected, any key is accepted.
        if (expected != null && !expected.equals(key)) cancel();
        action = key;
        generation = nextGeneration;
        cursor = 0.0F;
        recoveryUntil = -1L;
    }

    public Frame consume(String key, int currentGeneration, float age, float end) {
        if (!Float.isFinite(age) || !Float.isFinite(end) || end < 0.0F) {
            throw new IllegalArgumentException("Invalid action clock");
        }
        // A new key or generation restarts the cursor at 0.
        if (!Objects.equals(action, key) || generation != currentGeneration) {
            enter(key, currentGeneration);
        }
        // Age is clamped to [0, end] and never goes below the cursor. With cursor 5 and end 10,
        // age 3 gives (5, 5) and age 12 gives (5, 10).
        float terminal = Math.max(cursor, Math.min(Math.max(0.0F, age), end));
        Frame frame = new Frame(cursor, terminal);
        cursor = terminal;
        return frame;
    }

    public String next() {
        // When the queue is empty this returns null, which makes active() false.
        expected = phases.pollFirst();
        return expected;
    }

    public String peek() { return phases.peekFirst(); }
    public boolean continues(String key) { return action != null && expected != null && expected.equals(key); }
    public String initial() { return initial; }
    public List<String> remainingPhases() { return List.copyOf(phases); }
    public boolean contactStarted() { return contactStarted; }
    public void commitContact() { contactStarted = true; headingLocked = true; }
    public boolean headingLocked() { return headingLocked; }
    public void lockHeading() { headingLocked = true; }
    public void beginWindup() { contactStarted = false; headingLocked = false; }
    public void hit(UUID target) { hitTargets.add(Objects.requireNonNull(target)); }
    public boolean hitTarget(UUID target) { return hitTargets.contains(target); }
    public Origin origin() { return origin; }
    public boolean active() { return expected != null; }
    public void prepend(String key) { phases.addFirst(Objects.requireNonNull(key)); }

    /** Drops the remaining phases and starts a recovery period of at least one tick. */
    public void recover(long now, int ticks) {
        phases.clear();
        expected = null;
        origin = null;
        // With now 100 and ticks 0, recovery is ready at 101.
        recoveryUntil = now + Math.max(1, ticks);
    }

    public boolean recoveryReady(long now) { return recoveryUntil >= 0L && now >= recoveryUntil; }

    /**
     * Leaves action, generation and cursor as they are, so consume() keeps the same clip timing
     * afterwards.
     */
    public void cancel() {
        phases.clear();
        expected = null;
        origin = null;
        initial = null;
        contactStarted = false;
        headingLocked = false;
        hitTargets.clear();
        recoveryUntil = -1L;
    }
}
