// Stand-in for the host's software.bernie.geckolib.cache.GeckoLibCache: the model and animation files GeckoLib reads on each client resource reload.
package software.bernie.geckolib.cache;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import software.bernie.geckolib.cache.object.GeoBone;

public final class GeckoLibCache {
    /**
     * This stub keeps the raw JSON, while GeckoLib caches baked models and animations.
     */
    private static Map<ResourceLocation, JsonArray> models = Map.of();
    private static Map<ResourceLocation, JsonObject> animations = Map.of();

    private GeckoLibCache() {
    }

    /** The reload listener: every .json file under geo/ and animations/ is read in the background, then replaces the cache. */
    public static CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier stage, ResourceManager resources,
            ProfilerFiller preparations, ProfilerFiller reload, Executor background, Executor game) {
        Map<ResourceLocation, JsonArray> newModels = new HashMap<>();
        Map<ResourceLocation, JsonObject> newAnimations = new HashMap<>();
        return CompletableFuture.allOf(
                loadResources(background, resources, "geo", json -> json.getAsJsonArray("minecraft:geometry"), newModels::put),
                loadResources(background, resources, "animations", json -> json.getAsJsonObject("animations"), newAnimations::put))
                .thenCompose(stage::m_6769_)
                .thenAcceptAsync(done -> {
                    models = newModels;
                    animations = newAnimations;
                }, game);
    }

    private static <T> CompletableFuture<Void> loadResources(Executor executor, ResourceManager resources, String type,
            Function<JsonObject, T> parser, BiConsumer<ResourceLocation, T> map) {
        return CompletableFuture.supplyAsync(() -> resources.m_214159_(type, id -> id.m_135815_().endsWith(".json")), executor)
                .thenAcceptAsync(files -> files.forEach((id, resource) -> map.accept(id, parse(id, resource, parser))), executor);
    }

    private static <T> T parse(ResourceLocation id, Resource resource, Function<JsonObject, T> parser) {
        try (Reader in = resource.m_215508_()) {
            JsonElement json = JsonParser.parseReader(in);
            T parsed = json.isJsonObject() ? parser.apply(json.getAsJsonObject()) : null;
            if (parsed == null) throw new IllegalStateException("Unable to parse GeckoLib file " + id);
            return parsed;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read GeckoLib file " + id, e);
        }
    }

    /** The bones of a loaded model, each at its pivot. */
    public static List<GeoBone> bones(ResourceLocation model) {
        JsonArray geometry = models.get(model);
        if (geometry == null) throw new IllegalArgumentException("Unable to find model " + model);
        // This stub reads only the first geometry entry as a flat bone list with name and pivot,
        // while GeckoLib's baked bones also nest their children and carry rotation and cubes.
        JsonObject first = geometry.get(0).getAsJsonObject();
        if (!first.has("bones")) return List.of();
        return first.getAsJsonArray("bones").asList().stream().map(JsonElement::getAsJsonObject).map(bone -> {
            JsonArray pivot = bone.has("pivot") ? bone.getAsJsonArray("pivot") : null;
            return new GeoBone(bone.get("name").getAsString(), pivot == null ? 0 : pivot.get(0).getAsFloat(),
                    pivot == null ? 0 : pivot.get(1).getAsFloat(), pivot == null ? 0 : pivot.get(2).getAsFloat());
        }).toList();
    }

    public static JsonObject animations(ResourceLocation file) {
        JsonObject loaded = animations.get(file);
        if (loaded == null) throw new IllegalArgumentException("Unable to find animation file " + file);
        return loaded;
    }
}
