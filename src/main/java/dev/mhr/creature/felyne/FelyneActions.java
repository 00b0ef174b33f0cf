/*
 * Reads two bundled JSON files once, when the class is initialized. The action table becomes a
 * key-to-Move map. The animation library becomes an unmodifiable list of entries, whose
 * key-to-resource pairs are then indexed for lookup. Unknown keys fall back: get returns the
 * "idle" move and resource returns "felyne". A missing or unparsable file surfaces as
 * IllegalStateException, which aborts class initialization.
 */
package dev.mhr.creature.felyne;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Felyne actions and their animation library, loaded from the bundled action data. */
public final class FelyneActions {
    /** One action: its clips are queued in order, each looped or played once depending on {@code loop}. */
    public record Move(String[] clips, int ticks, int eventTick, boolean loop) {
        /**
         * Builds a new chain on every call. For clips {"a", "b"} with loop false it plays a once
         * and then b once; with loop true both are queued as loops.
         */
        public RawAnimation animation() {
            RawAnimation playback = RawAnimation.begin();
            for (String clip : clips) {
                if (loop) playback.thenLoop(clip);
                else playback.thenPlay(clip);
            }
            return playback;
        }
    }

    public static final Map<String, Move> MOVES = load();
    public record Entry(String key, String label, String source, String resource, float seconds) {}
    public static final List<Entry> LIBRARY = library();
    /**
     * The filling block that follows must stay after LIBRARY and this field, because static
     * initializers run in text order. When two entries share a key, the later entry wins.
     */
    private static final Map<String, String> RESOURCES = new HashMap<>();
    static { for (Entry entry : LIBRARY) RESOURCES.put(entry.key(), entry.resource()); }
    private static List<Entry> library() {
        try (var reader = new InputStreamReader(Objects.requireNonNull(FelyneActions.class.getResourceAsStream("/data/mhr/felyne/action_library.json")), StandardCharsets.UTF_8)) {
            // An empty file makes Gson yield null, and List.copyOf then throws, which the catch
            // turns into the load error.
            return List.copyOf(new Gson().fromJson(reader, new TypeToken<List<Entry>>() {}.getType()));
        } catch (Exception e) { throw new IllegalStateException("Felyne animation library", e); }
    }
    public static String resource(String action) { return RESOURCES.getOrDefault(action, "felyne"); }
    private static Map<String, Move> load() {
        try (var reader = new InputStreamReader(Objects.requireNonNull(FelyneActions.class.getResourceAsStream("/data/mhr/felyne/actions.json")), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, Move>>() {}.getType());
        } catch (Exception e) { throw new IllegalStateException("Felyne action data", e); }
    }
    public static Move get(String key) { return MOVES.getOrDefault(key, MOVES.get("idle")); }
    private FelyneActions() {}
}
