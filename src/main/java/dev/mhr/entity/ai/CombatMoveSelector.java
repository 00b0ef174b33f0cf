/*
 * Picks one move by a two-level weighted draw: eligible candidates are grouped by family, one
 * variant is drawn inside each family, then one family's draw is chosen across families with the
 * same running-total rule. Each weight is the caller's preference scaled by novelty multipliers
 * read from two bounded histories. Only commit() fills these histories, and choose() records
 * nothing, so callers must commit the move they actually play. clear() empties both histories.
 */
package dev.mhr.entity.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * Weighted move picker that penalises recently used families and variants and can skip the
 * last used family outright while another family is available.
 */
public final class CombatMoveSelector {

    /**
     * The compact constructor rejects a blank or null id or family and any weight that is not
     * finite and positive.
     */
    public record Move(String id, String family, double weight) {
        public Move {
            if (id == null || id.isBlank() || family == null || family.isBlank() || !Double.isFinite(weight)
                    || weight <= 0) throw new IllegalArgumentException("Invalid combat move");
        }
    }

    /**
     * Committed families, oldest at the head and newest at the tail, capped at familyMemory;
     * variants below works the same way with variantMemory.
     */
    private final Deque<String> families = new ArrayDeque<>();
    private final Deque<String> variants = new ArrayDeque<>();
    private final int familyMemory;
    private final int variantMemory;
    private final boolean excludeLastFamily;

    public CombatMoveSelector(int familyMemory, int variantMemory) {
        this(familyMemory, variantMemory, true);
    }

    public CombatMoveSelector(int familyMemory, int variantMemory, boolean excludeLastFamily) {
        this.excludeLastFamily = excludeLastFamily;
        // Limits below 1 become 1, so the latest family is always kept, and excludeLastFamily
        // relies on it.
        this.familyMemory = Math.max(1, familyMemory);
        this.variantMemory = Math.max(1, variantMemory);
    }

    /**
     * Returns null when no candidate is eligible with a finite positive preference. A candidate
     * listed twice is added twice to its family list, which doubles its chance, and it keeps the
     * later preference value.
     */
    public String choose(List<String> candidates, Predicate<String> eligible,
            Function<String, String> family, ToDoubleFunction<String> preference, DoubleSupplier random) {
        Map<String, List<String>> families = new LinkedHashMap<>();
        Map<String, Double> values = new LinkedHashMap<>();
        for (String candidate : candidates) {
            if (!eligible.test(candidate)) continue;
            double value = preference.applyAsDouble(candidate);
            if (!Double.isFinite(value) || value <= 0) continue;
            values.put(candidate, value);
            families.computeIfAbsent(family.apply(candidate), ignored -> new ArrayList<>()).add(candidate);
        }
        // The last committed family is dropped only while another family remains, so a single
        // eligible family can still be picked.
        if (excludeLastFamily && families.size() > 1) families.remove(this.families.peekLast());

        String selectedVariant = null;
        double totalFamilyWeight = 0;
        for (Map.Entry<String, List<String>> entry : families.entrySet()) {
            String chosenInFamily = null;
            double familyWeight = 0;
            double maximumValue = 0;
            for (String candidate : entry.getValue()) {
                double value = values.get(candidate);
                maximumValue = Math.max(maximumValue, value);
                double weight = value * novelty(variants, candidate);
                familyWeight += weight;
                // Running-total sampling: each candidate replaces the current pick with
                // probability weight divided by the total so far. Weights 2 and 2 give the first a
                // certain take when random is below 1, then a 2/4 chance of replacement, so each
                // ends at one half.
                if (random.getAsDouble() * familyWeight < weight) chosenInFamily = candidate;
            }
            // Weights are positive, so this skip happens only when the supplier returns 1 or more.
            if (chosenInFamily == null) continue;
            // The family weight is its best raw preference times its family novelty, so a family
            // is not favoured for having many variants. For example, A with max 3 and B with max 2
            // used once at age 1 give 3 and 0.8, and B wins with 0.8/3.8.
            double finalFamilyWeight = maximumValue * novelty(this.families, entry.getKey());
            totalFamilyWeight += finalFamilyWeight;
            if (random.getAsDouble() * totalFamilyWeight < finalFamilyWeight) {
                selectedVariant = chosenInFamily;
            }
        }
        return selectedVariant;
    }

    public String choose(List<Move> moves, Predicate<String> eligible, ToDoubleFunction<String> preference,
            DoubleSupplier random) {
        // Each lookup scans moves and uses the first move with that id, so duplicate ids share its
        // family and base weight, which multiplies the caller's preference.
        return choose(moves.stream().map(Move::id).toList(), eligible,
                id -> moves.stream().filter(move -> move.id().equals(id)).findFirst().orElseThrow().family(),
                id -> moves.stream().filter(move -> move.id().equals(id)).findFirst().orElseThrow().weight()
                        * preference.applyAsDouble(id), random);
    }

    public void commit(String variant, String family) {
        remember(variants, variant, variantMemory);
        remember(families, family, familyMemory);
    }

    /**
     * Null before any commit or after clear().
     */
    public String lastFamily() { return families.peekLast(); }

    public void clear() {
        families.clear();
        variants.clear();
    }

    private static void remember(Deque<String> memory, String key, int limit) {
        memory.addLast(key);
        while (memory.size() > limit) memory.removeFirst();
    }

    /** Penalises a key for each time it appears in the remembered history, most recent hardest. */
    private static double novelty(Deque<String> memory, String key) {
        // Age counts from the newest entry, and each match multiplies by 0.20 at age 0, 0.40 at
        // age 1 and 0.60 when older. A key at ages 0 and 2 gives 0.20 × 0.60 = 0.12.
        double multiplier = 1;
        int age = 0;
        Iterator<String> iterator = memory.descendingIterator();
        while (iterator.hasNext()) {
            if (key.equals(iterator.next())) multiplier *= age == 0 ? 0.20 : age == 1 ? 0.40 : 0.60;
            age++;
        }
        return multiplier;
    }
}
