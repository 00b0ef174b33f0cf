/*
 * Reads the keys of /assets/mhr/sounds.json once at class load and lists the names filed under a
 * species prefix.
 */
package dev.mhr.creature.runtime;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public final class CreatureResources {
    private static final List<String> SOUND_NAMES;

    static {
        // A missing resource or bad JSON fails class initialisation with an IllegalStateException.
        try (InputStreamReader reader = new InputStreamReader(
                Objects.requireNonNull(CreatureResources.class
                        .getResourceAsStream("/assets/mhr/sounds.json")),
                StandardCharsets.UTF_8)) {
            SOUND_NAMES = List.copyOf(
                    JsonParser.parseReader(reader).getAsJsonObject().keySet());
        } catch (Exception error) {
            throw new IllegalStateException("MHR sound definitions", error);
        }
    }

    /**
     * For species wolf, the key wolf/growl yields growl; keys of other species, including
     * wolfpack/x, are dropped.
     */
    public static List<String> soundNames(String species) {
        String prefix = species + "/";
        return SOUND_NAMES.stream().filter(name -> name.startsWith(prefix))
                .map(name -> name.substring(prefix.length())).toList();
    }

    private CreatureResources() {
    }
}
