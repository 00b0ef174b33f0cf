/*
 * Loads a catalog of Valstrax moves from a bundled JSON resource once, when the class initializes,
 * and serves lookups by move id. The static block parses the resource with Gson into Data and
 * registers each move in MOVES. It rejects a move with no phases, a duplicate id, or a phase whose
 * ticks are below 1 or whose part is outside 0–8. A second pass then checks that every follow id
 * names a registered move. Any failure, including a missing resource, is rethrown as
 * IllegalStateException, so the class cannot be used.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ValstraxMoves {
    /**
     * LinkedHashMap keeps the JSON order, so all() iterates moves in file order; the map is filled
     * only by the static block.
     */
    private static final Map<Integer, Move> MOVES = new LinkedHashMap<>();
    public static Move get(int id) { return MOVES.get(id); }
    public static Collection<Move> all() { return Collections.unmodifiableCollection(MOVES.values()); }
    /**
     * Returns null for an unknown id and otherwise clamps the index: with 3 phases, -2 gives phase
     * 0 and 7 gives phase 2. Validation guarantees at least one phase, so length - 1 is never
     * negative.
     */
    public static Phase phase(int id, int index) { Move move = get(id); return move == null ? null : move.phases[Math.max(0, Math.min(move.phases.length - 1, index))]; }

    public record Phase(String clip, String source, boolean mirror, int ticks, boolean loop,
            int part, float damage, float hitStart, float hitEnd, String effect,
            boolean crater, boolean air, String fsm, boolean groundExit) {}
    public record Move(int id, String name, Phase[] phases, int[] follow,
            float minRange, float maxRange, boolean randomEligible, String stance,
            boolean nativeConditionsEvaluated, float angerMotionUpper) {}

    /**
     * Matches a top-level JSON object holding a "moves" array.
     */
    private record Data(Move[] moves) {}

    static {
        try (InputStream input = ValstraxMoves.class.getResourceAsStream("/data/mhr/valstrax/moves.json")) {
            Data data = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8), Data.class);
            for (Move move : data.moves) {
                if (move.phases.length == 0 || MOVES.put(move.id, move) != null) throw new IllegalStateException("Duplicate/empty Valstrax move");
                for (Phase phase : move.phases) if (phase.ticks < 1 || phase.part < 0 || phase.part > 8) throw new IllegalStateException("Invalid Valstrax phase");
            }
            // Runs as a separate pass because a follow id may refer to a move that appears later
            // in the file.
            for (Move move : data.moves) for (int follow : move.follow) if (!MOVES.containsKey(follow)) throw new IllegalStateException("Missing combo end " + follow);
        } catch (Exception e) { throw new IllegalStateException("Valstrax move catalog", e); }
    }

    private ValstraxMoves() {}
}
