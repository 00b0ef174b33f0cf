// Stand-in for the host's net.minecraft.tags.TagManager: the tags of data/*/tags, bound to the registries' entries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.registries.ForgeRegistries;

public class TagManager implements PreparableReloadListener {
    /** The host's own data pack gives these tags first, here with the vanilla entries the stand-in names. */
    private static final Map<String, Map<String, List<String>>> VANILLA = Map.of(
            "tags/blocks", Map.of("base_stone_overworld", List.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate"),
                    "dirt", List.of("dirt", "grass_block", "coarse_dirt", "mud"),
                    "sand", List.of("sand"), "leaves", List.of("oak_leaves"), "logs", List.of("oak_log"),
                    "snow", List.of("snow", "snow_block", "powder_snow"), "animals_spawnable_on", List.of("grass_block"),
                    "replaceable", List.of("air", "cave_air", "water", "snow")),
            "tags/items", Map.of("swords", List.of("iron_sword")),
            "tags/damage_type", Map.of("is_projectile", List.of("thrown", "mob_projectile"),
                    "bypasses_armor", List.of("in_wall", "fell_out_of_world", "generic", "magic", "indirect_magic", "freeze", "generic_kill"),
                    "bypasses_invulnerability", List.of("fell_out_of_world", "generic_kill"),
                    "is_lightning", List.of("lightning_bolt"), "is_fire", List.of("on_fire")));

    private final RegistryAccess registryAccess;

    public TagManager(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    @Override
    public CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor background, Executor main) {
        // Tags are read and bound on the main executor after the barrier; the host reads them on
        // the background executor before the barrier and binds them to the registries later.
        return barrier.m_6769_(null).thenRunAsync(() -> {
            // Only these four folders are read, where the host reads a tag folder for each
            // registry it holds.
            load(manager, "tags/blocks", Registries.f_256747_, BuiltInRegistries.f_256975_);
            load(manager, "tags/items", ForgeRegistries.Keys.ITEMS, BuiltInRegistries.f_257033_);
            load(manager, "tags/entity_types", Registries.f_256939_, BuiltInRegistries.f_256780_);
            load(manager, "tags/damage_type", Registries.f_268580_, registryAccess.m_175515_(Registries.f_268580_));
        }, main);
    }

    /**
     * Each tag file holds "values": entry ids, "#tag" references, or {"id", "required": false} for an optional one,
     * and "replace" to drop what other packs gave before. A tag that names a missing required entry or tag is left
     * out with its error printed, as the host logs it.
     */
    private static <T> void load(ResourceManager manager, String folder, ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        Map<ResourceLocation, List<JsonElement>> raw = new LinkedHashMap<>();
        VANILLA.getOrDefault(folder, Map.of()).forEach((tag, entries) -> entries.forEach(entry ->
                raw.computeIfAbsent(new ResourceLocation(tag), k -> new ArrayList<>()).add(new JsonPrimitive(entry))));
        manager.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader reader = resource.m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<JsonElement> values = raw.computeIfAbsent(id, k -> new ArrayList<>());
                if (GsonHelper.m_13855_(json, "replace", false)) values.clear();
                GsonHelper.m_13933_(json, "values").forEach(values::add);
            } catch (IOException | RuntimeException e) {
                System.out.println("Couldn't read tag " + id + " from " + file + ": " + e.getMessage());
            }
        });
        Map<ResourceLocation, Set<Holder<T>>> resolved = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> bound = new HashMap<>();
        for (ResourceLocation id : raw.keySet()) {
            List<String> missing = new ArrayList<>();
            Set<Holder<T>> holders = resolve(id, raw, registry, key, resolved, new LinkedHashSet<>(), missing);
            if (missing.isEmpty()) bound.put(TagKey.m_203882_(key, id), List.copyOf(holders));
            else System.out.println("Couldn't load tag " + id + " as it is missing following references: " + String.join(", ", missing));
        }
        ((MappedRegistry<T>) registry).bindTags(bound);
    }

    private static <T> Set<Holder<T>> resolve(ResourceLocation id, Map<ResourceLocation, List<JsonElement>> raw, Registry<T> registry,
            ResourceKey<? extends Registry<T>> key, Map<ResourceLocation, Set<Holder<T>>> resolved, Set<ResourceLocation> visiting, List<String> missing) {
        if (resolved.containsKey(id)) return resolved.get(id);
        Set<Holder<T>> out = new LinkedHashSet<>();
        if (!visiting.add(id)) {
            missing.add("#" + id + " (a cycle)");
            return out;
        }
        for (JsonElement value : raw.get(id)) {
            boolean required = !value.isJsonObject() || GsonHelper.m_13855_(value.getAsJsonObject(), "required", true);
            String name = value.isJsonObject() ? GsonHelper.m_13906_(value.getAsJsonObject(), "id") : value.getAsString();
            if (name.startsWith("#")) {
                ResourceLocation ref = new ResourceLocation(name.substring(1));
                if (raw.containsKey(ref)) out.addAll(resolve(ref, raw, registry, key, resolved, visiting, missing));
                else if (required) missing.add(name);
            } else {
                var holder = registry.m_203636_(ResourceKey.m_135785_(key, new ResourceLocation(name)));
                if (holder.isPresent()) out.add(holder.get());
                else if (required) missing.add(name);
            }
        }
        visiting.remove(id);
        resolved.put(id, out);
        return out;
    }
}
