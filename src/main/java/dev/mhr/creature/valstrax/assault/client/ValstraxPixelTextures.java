/*
 * Reads a source-to-target texture map from JSON once at class init and stores it as an immutable
 * map. resolve() swaps a mapped texture for its pixel atlas and returns any other texture
 * unchanged. pixel() reports whether a texture is a mapped source, a mapped target, or has a path
 * under one of four effect folders.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Binds Valstrax effect textures to their pixel atlases. */
final class ValstraxPixelTextures {
    private record Data(Map<String, String> textures) { }

    /**
     * Map.copyOf yields an unmodifiable map, and PIXEL_TARGETS reuses its values, so both stay
     * fixed after loading.
     */
    private static final Map<ResourceLocation, ResourceLocation> TEXTURES = load();
    private static final Set<ResourceLocation> PIXEL_TARGETS = Set.copyOf(TEXTURES.values());

    private static Map<ResourceLocation, ResourceLocation> load() {
        try (InputStream stream = Objects.requireNonNull(ValstraxPixelTextures.class
                .getResourceAsStream("/assets/mhr/effects/valstrax/pixel-textures.json"));
             var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            var textures = new HashMap<ResourceLocation, ResourceLocation>();
            // A JSON object without "textures" leaves the map null. The call then throws, and the
            // catch below turns that into IllegalStateException.
            data.textures().forEach((source, target) -> textures.put(
                    new ResourceLocation(source), new ResourceLocation(target)));
            return Map.copyOf(textures);
        } catch (Exception exception) {
            throw new IllegalStateException("Valstrax pixel texture bindings", exception);
        }
    }

    static ResourceLocation resolve(ResourceLocation texture) {
        // Textures without an entry are returned as given, so callers can pass any location.
        return TEXTURES.getOrDefault(texture, texture);
    }

    static boolean pixel(ResourceLocation texture) {
        // The prefix tests look only at the path, so a matching folder counts in any namespace.
        return TEXTURES.containsKey(texture) || PIXEL_TARGETS.contains(texture)
                || texture.m_135815_().startsWith("textures/effect/valstrax/pixel_v9/")
                || texture.m_135815_().startsWith("textures/effect/valstrax/pixel_trace/")
                || texture.m_135815_().startsWith("textures/effect/valstrax/pixel_r5/")
                || texture.m_135815_().startsWith("vfx_nodes/valstrax/textures/");
    }

    private ValstraxPixelTextures() { }
}
