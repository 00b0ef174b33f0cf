/*
 * Builds per-animation sound event lists for Arzuros from four JSON resources that the static
 * initializer loads once: routing rules, native cue timings per source clip, legacy trigger lists
 * per sound id, and the earliest attack start per action. The events method keeps non-sound events
 * and turns the source clip's native cues into native_sound entries. Only when none of those cues
 * is playable through ROUTES does it fall back to adapting the clip's own sound events and mapping
 * each onto a legacy trigger. An IOException while reading any resource aborts class
 * initialization.
 */
package dev.mhr.creature.arzuros;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.creature.runtime.CreatureSoundRoutes;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ArzurosAudio {
    /**
     * One timed native cue, filled by Gson from objects whose fields are tick and trigger.
     */
    private record Cue(float tick, String trigger) {}

    /**
     * Earliest start tick per attack action; several rig attacks can share an action, so merging
     * with min keeps the first contact.
     */
    private static final Map<String, Float> STARTS = new HashMap<>();
    private static final Map<String, Cue[]> CUES = new HashMap<>();
    private static final Map<String, List<String>> LEGACY = new HashMap<>();
    /**
     * Every trigger listed under a legacy key containing .vo., which is the set that voice checks
     * against.
     */
    private static final Set<String> VOICES = new HashSet<>();
    static final CreatureSoundRoutes ROUTES;
    private static final String SWING = "sound:arzuros.se.1264230036";
    private static final String GROUND = "sound:arzuros.se.2197895503";
    private static final String VOICE = "sound:arzuros.vo.596376173";

    static {
        try (Reader r = ArzurosAssets.reader("/data/mhr/arzuros/sound-routing.json")) {
            ROUTES = new CreatureSoundRoutes(JsonParser.parseReader(r).getAsJsonObject());
        } catch (IOException error) {
            throw new IllegalStateException("Arzuros native audio routing", error);
        }
        try (Reader r = ArzurosAssets.reader("/data/mhr/arzuros/sound-cues.json")) {
            for (var row : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                CUES.put(row.getKey(), new Gson().fromJson(row.getValue(), Cue[].class));
            }
        } catch (IOException error) {
            throw new IllegalStateException("Arzuros native sound clock", error);
        }
        try (Reader r = ArzurosAssets.reader("/data/mhr/arzuros/legacy-event-triggers.json")) {
            for (var row : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                var triggers = new ArrayList<String>();
                for (var trigger : row.getValue().getAsJsonArray()) triggers.add(trigger.getAsString());
                LEGACY.put(row.getKey(), List.copyOf(triggers));
                if (row.getKey().contains(".vo.")) VOICES.addAll(triggers);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Arzuros explicit audio adapter", error);
        }
        try (Reader r = ArzurosAssets.reader("/data/mhr/combat/rigs/arzuros.json")) {
            for (var value : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("attacks")) {
                var attack = value.getAsJsonObject();
                STARTS.merge(attack.get("action").getAsString(), attack.get("start").getAsFloat(), Math::min);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Arzuros audio contact timing", error);
        }
    }

    private static JsonArray adapted(String key, float duration, JsonArray original) {
        var result = original.deepCopy();
        var start = STARTS.get(key);
        // Only the listed actions with a known start get extra timing; any other key returns the
        // unchanged copy.
        if (start == null || !Set.of("swipe", "combo_1", "combo_2", "combo_3", "combo_4", "hug", "slam", "hip_attack", "hip_long", "turn_attack", "grab").contains(key)) return result;
        // The swing sound leads contact by two ticks, clamped at zero: start 10 puts it at 8, and
        // start 1 puts it at 0.
        var swing = Math.max(0f, start - 2f);
        var moved = false;
        for (var value : result) {
            var event = value.getAsJsonObject();
            // Only the first existing swing event is moved; any later duplicates keep their ticks.
            if (!moved && event.get("id").getAsString().equals(SWING)) {
                event.addProperty("tick", Math.min(duration, swing));
                moved = true;
            }
        }
        if (!moved) add(result, swing, SWING, duration);
        if (Set.of("slam", "hip_attack", "hip_long").contains(key) && !contains(result, GROUND)) {
            add(result, start, GROUND, duration);
        }
        if (Set.of("slam", "hip_attack", "hip_long", "turn_attack").contains(key) && !contains(result, VOICE)) {
            // The voice leads contact by five ticks, so start 10 with duration 30 gives voice at
            // 5, swing at 8 and ground at 10.
            add(result, Math.max(0f, start - 5f), VOICE, duration);
        }
        return result;
    }

    static String legacyTrigger(String key) {
        return legacyTrigger(key, 0, false);
    }

    private static String legacyTrigger(String key, int index, boolean mirrored) {
        var choices = LEGACY.get(key);
        if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Unknown Arzuros source event " + key);
        // Repeated uses of a sound cycle through its choices, and mirrored reads from the end:
        // with three choices, index 4 picks 1, and index 0 mirrored picks 2.
        var selected = index % choices.size();
        return choices.get(mirrored ? choices.size() - 1 - selected : selected);
    }

    static boolean voice(String trigger) {
        return VOICES.contains(trigger);
    }

    static JsonArray events(String key, String source, float duration, boolean loop, boolean mirrored, JsonArray original) {
        var result = new JsonArray();
        for (var value : original) {
            var event = value.getAsJsonObject();
            var id = event.get("id").getAsString();
            // Original sound events are not copied through; they are replaced by the native or
            // legacy triggers added below.
            if (!id.startsWith("sound:")) {
                result.add(event.deepCopy());
                continue;
            }
            // The roar's voice event also yields a gameplay pulse at the same tick.
            if (key.equals("roar") && id.equals("sound:arzuros.vo.614881988")) {
                var pulse = event.deepCopy();
                pulse.addProperty("id", "gameplay:arzuros_roar_pulse");
                result.add(pulse);
            }
        }
        var nativeCues = CUES.get(source);
        // Looping clips use the window tick < duration, while one-shots include the final tick.
        // Playable needs just one routed cue, yet every in-window cue is added below.
        var playable = nativeCues != null && Arrays.stream(nativeCues).anyMatch(candidate ->
                (loop ? candidate.tick() < duration : candidate.tick() <= duration) && ROUTES.hasPlayable(candidate.trigger()));
        if (nativeCues != null) {
            for (var cue : nativeCues) {
                if (loop ? cue.tick() < duration : cue.tick() <= duration) {
                    add(result, cue.tick(), "native_sound:" + cue.trigger(), duration);
                }
            }
        }
        // Without a playable native cue, map the original sound events onto legacy triggers.
        if (!playable) {
            var counts = new HashMap<String, Integer>();
            // The fallback reads the adapted copy, so the added swing, ground and voice sounds are
            // mapped too; a sound id absent from the legacy table makes legacyTrigger throw.
            for (var value : adapted(key, duration, original)) {
                var event = value.getAsJsonObject();
                var id = event.get("id").getAsString();
                if (!id.startsWith("sound:")) continue;
                var sound = id.substring("sound:".length());
                // Zero-based occurrence count per sound, so the second event with the same id
                // takes choice 1.
                var index = counts.merge(sound, 1, Integer::sum) - 1;
                add(result, event.get("tick").getAsFloat(), "native_sound:" + legacyTrigger(sound, index, mirrored), duration);
            }
        }
        if (loop) {
            // Walks backward so a removal never shifts entries not yet checked; this also drops
            // copied and fallback events sitting exactly at duration.
            for (var i = result.size() - 1; i >= 0; i--) {
                if (result.get(i).getAsJsonObject().get("tick").getAsFloat() >= duration) result.remove(i);
            }
        }
        return result;
    }

    private static boolean contains(JsonArray events, String id) {
        for (var event : events) if (event.getAsJsonObject().get("id").getAsString().equals(id)) return true;
        return false;
    }

    private static void add(JsonArray events, float tick, String id, float duration) {
        // Ticks past duration are dropped, but a tick equal to duration is kept here and left to
        // the loop filter in events.
        if (tick > duration) return;
        var value = new JsonObject();
        value.addProperty("tick", tick);
        value.addProperty("id", id);
        events.add(value);
    }

    private ArzurosAudio() {}
}
