/*
 * Picks the next Tigrex attack in one of two ways and keeps the history that both ways read.
 * choose filters moves by target distance, facing dot and grounded state, skips the previous move,
 * and takes the one used longest ago. selectEligible passes every move to CombatMoveSelector with
 * a weight built from recency and recent misses, and chooseEligible adds a commit. commit stamps
 * the move with the running sequence, and completed feeds hit or miss results back into the
 * weights.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.entity.ai.CombatMoveSelector;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

public final class TigrexAttackPlanner {
    public enum Move { BITE, HEAVY, RUSH, TAIL, LEAP, ROAR, ROCK, SLAM, BACKSTEP, CHECK }

    private final CombatMoveSelector selector = new CombatMoveSelector(4, 8);
    /**
     * Sequence stamp of each move's last commit, indexed by ordinal; -1 means never committed.
     */
    private final long[] used = new long[Move.values().length];
    private long sequence;
    private Move previous;
    /**
     * Consecutive misses per move, capped at 3 and reset to 0 by a hit.
     */
    private final int[] misses = new int[Move.values().length];

    /**
     * Filling with -1 makes never-used moves the oldest in choose (any real stamp is at least 0)
     * and gives them the flat 2.0 weight in selectEligible.
     */
    public TigrexAttackPlanner() { Arrays.fill(used, -1L); }

    public Move choose(double distance, double facingDot, boolean grounded,
            IntUnaryOperator random) {
        if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(facingDot)) {
            throw new IllegalArgumentException("Invalid target geometry");
        }
        Move selected = null;
        long oldest = Long.MAX_VALUE;
        int ties = 0;
        for (Move move : Move.values()) {
            if (move == previous || !eligible(move, distance, facingDot, grounded)) continue;
            long age = used[move.ordinal()];
            if (age < oldest) {
                oldest = age;
                selected = move;
                ties = 1;
            } else if (age == oldest) {
                ties++;
                // Reservoir draw among equally old moves: if random(n) yields 0..n-1 evenly, the
                // second tie replaces the pick with chance 1/2 and the third with 1/3, so each
                // tied move ends up selected equally often.
                if (random.applyAsInt(ties) == 0) selected = move;
            }
        }
        // When nothing qualifies (for example, not grounded) the result is null and no state
        // changes.
        if (selected != null) commit(selected);
        return selected;
    }

    private static boolean eligible(Move move, double distance, double dot, boolean grounded) {
        if (!grounded) return false;
        return switch (move) {
            case BITE, HEAVY, CHECK -> distance <= 6.5 && dot > 0.7;
            case TAIL -> distance <= 4.5;
            case RUSH -> distance >= 5 && distance <= 15 && dot > 0.85;
            case LEAP -> distance >= 6 && distance <= 15 && dot > 0.8;
            case ROAR -> distance <= 5.0;
            case ROCK -> distance >= 5 && distance <= 18 && dot > 0.8;
            case SLAM -> distance <= 7.0 && dot > 0.5;
            case BACKSTEP -> distance <= 2;
        };
    }

    long sequence() { return sequence; }

    public Move selectEligible(Predicate<Move> eligible, DoubleSupplier random) {
        List<CombatMoveSelector.Move> candidates = Arrays.stream(Move.values())
                .map(move -> new CombatMoveSelector.Move(move.name(), family(move), 1.0))
                .toList();
        // The weight is 2.0 for a never-used move, otherwise 1.0 + 0.2 per sequence since last
        // use, capped at 8 (so at most 2.6), divided by 1 + 2·misses; used 10 sequences ago with 3
        // misses gives 2.6/7 ≈ 0.37.
        String selected = selector.choose(candidates, id -> eligible.test(Move.valueOf(id)),
                id -> (used[Move.valueOf(id).ordinal()] < 0
                        ? 2.0
                        : 1.0 + Math.min(8, sequence - used[Move.valueOf(id).ordinal()]) * 0.2)
                        / (1 + misses[Move.valueOf(id).ordinal()] * 2), random);
        return selected == null ? null : Move.valueOf(selected);
    }

    public void commit(Move move) {
        selector.commit(move.name(), family(move));
        used[move.ordinal()] = sequence++;
        previous = move;
    }

    public Move chooseEligible(Predicate<Move> eligible, IntUnaryOperator random) {
        // If random(2^24) yields 0..2^24-1, dividing by 2^24 turns it into a fraction in [0, 1)
        // for the selector.
        Move selected = selectEligible(eligible, () -> random.applyAsInt(1 << 24) / (double) (1 << 24));
        if (selected != null) commit(selected);
        return selected;
    }

    /**
     * BITE, HEAVY and CHECK share the family "jaw", so the selector records their commits under
     * one family.
     */
    private static String family(Move move) {
        return switch (move) {
            case BITE, HEAVY, CHECK -> "jaw";
            default -> move.name();
        };
    }

    public void completed(Move move, boolean hit) {
        if (move == null) return;
        misses[move.ordinal()] = hit ? 0 : Math.min(3, misses[move.ordinal()] + 1);
    }
}
