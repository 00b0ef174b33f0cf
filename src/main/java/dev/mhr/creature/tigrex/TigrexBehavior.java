/*
 * Loads the Tigrex phase table once from a bundled JSON resource with Gson. Loading checks that
 * the model hash matches the native rig contract and that every phase source is a rig motion. Any
 * failure aborts class initialisation. Static lookups then resolve a phase alias to a source, a
 * mirrored variant, rate, clipped duration, blend ticks, root motion flag and next phase.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.RandomSource;

/** Loads the Tigrex state-machine phases and rejects sources missing from the native rig. */
public final class TigrexBehavior {
    public record Variant(String source, boolean mirrored) {}
    public record Phase(String phase, String source, String[] sources, Variant[] variants,
            boolean loop, float rate, float blend_ticks, String travel_source_alias,
            float end_frame) {}
    private record Data(String model_sha256, String source_fsm_sha256,
            Map<String, Phase> phases, Map<String, String> next, Set<String> root_motion_actions) {}

    /**
     * Loaded during static initialisation, so a failed check surfaces the first time any method of
     * this class is used.
     */
    private static final Data DATA = load();

    private static Data load() {
        try (var reader = new InputStreamReader(
                Objects.requireNonNull(TigrexBehavior.class.getResourceAsStream(
                        "/data/mhr/tigrex/behavior-runtime.json")), StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            if (!data.model_sha256.equals(TigrexNativeRig.CONTRACT.model_sha256())) {
                throw new IllegalStateException("Tigrex behavior/model mismatch");
            }
            for (Phase phase : data.phases().values()) {
                for (String source : phase.sources()) {
                    if (!TigrexNativeRig.CONTRACT.motions().containsKey(source)) {
                        throw new IllegalStateException("Missing FSM source motion " + source);
                    }
                }
            }
            return data;
        } catch (Exception failure) {
            throw new IllegalStateException("Tigrex native behavior", failure);
        }
    }

    public static Phase phase(String alias) {
        // An unknown alias throws NullPointerException carrying the alias in its message.
        return Objects.requireNonNull(DATA.phases.get(alias), "Unknown Tigrex phase " + alias);
    }

    public static String chooseSource(String alias, RandomSource random) {
        String[] sources = phase(alias).sources();
        // Index drawn from random with the array length as bound; a phase with an empty sources
        // array cannot be sampled here.
        return sources[random.m_188503_(sources.length)];
    }

    public static float rate(String alias) { return phase(alias).rate(); }
    public static double duration(String alias, String source) {
        double full = TigrexEntity.RIG.duration(source);
        // end_frame counts 60-per-second frames: 120 clips the motion to 2.0 s unless it is
        // shorter, and 0 or less keeps the full length.
        return phase(alias).end_frame() > 0 ? Math.min(full, phase(alias).end_frame() / 60.0) : full;
    }
    public static String travelSource(String alias, String poseSource) {
        String reference = phase(alias).travel_source_alias();
        // The travel alias names another phase, whose primary source replaces the pose source.
        return reference == null ? poseSource : phase(reference).source();
    }
    /**
     * previous and random are ignored; the choice depends only on alias and mirror.
     */
    public static Variant choose(String alias, boolean mirror, String previous,
            RandomSource random) { return choose(alias, mirror); }

    public static Variant choose(String alias, boolean mirror) {
        Phase phase = phase(alias);
        // Prefers a variant of the primary source with the requested mirroring, then any variant
        // of that source; with neither, orElseThrow throws NoSuchElementException.
        return Arrays.stream(phase.variants())
                .filter(value -> value.source().equals(phase.source()) && value.mirrored() == mirror)
                .findFirst()
                .orElseGet(() -> Arrays.stream(phase.variants())
                        .filter(value -> value.source().equals(phase.source()))
                        .findFirst().orElseThrow());
    }
    /**
     * Clamped to at least 1 tick, so 0 or a negative value becomes 1.
     */
    public static float blendTicks(String alias) { return Math.max(1f, phase(alias).blend_ticks()); }
    public static boolean movesRoot(String alias) {
        // "flinch" moves the root even when the data leaves it out.
        return alias.equals("flinch") || DATA.root_motion_actions.contains(alias);
    }
    /**
     * Returns null for an alias with no successor entry.
     */
    public static String next(String alias) { return DATA.next.get(alias); }
    public static Set<String> actions() { return DATA.phases.keySet(); }
    private TigrexBehavior() {}
}
