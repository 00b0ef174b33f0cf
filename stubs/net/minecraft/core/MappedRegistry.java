// Stand-in for the host's net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private Map<TagKey<T>, List<Holder<T>>> tags = Map.of();

    /**
     * A repeated id or value just rebinds here without any check; the game's registry refuses
     * duplicates and registration after it is frozen.
     */
    void put(ResourceLocation id, T value) {
        byId.computeIfAbsent(id, Holder.Reference::new).bind(value);
        byValue.put(value, id);
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? null : h.m_203334_();
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        Holder.Reference<T> h = byId.get(key.m_135782_());
        return h == null || h.m_203334_() == null ? Optional.empty() : Optional.of(h);
    }

    /** A key that no registration or data gives is an error, as in the host. */
    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in registry: " + key));
    }

    @Override
    public Holder<T> m_263177_(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? new Holder.Direct<>(value) : byId.get(id);
    }

    @Override
    public Iterable<Holder<T>> m_206058_(TagKey<T> tag) {
        return tags.getOrDefault(tag, List.of());
    }

    /** The tags read from data replace the ones before. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> bound) {
        tags = Map.copyOf(bound);
        Map<Holder<T>, Set<TagKey<T>>> byHolder = new HashMap<>();
        bound.forEach((tag, holders) -> holders.forEach(h -> byHolder.computeIfAbsent(h, k -> new HashSet<>()).add(tag)));
        byId.values().forEach(h -> h.bindTags(Set.copyOf(byHolder.getOrDefault(h, Set.of()))));
    }
}
