// Stand-in for the host's net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    void put(ResourceLocation id, T value) {
        holder(id).bind(value);
        byValue.put(value, id);
    }

    private Holder.Reference<T> holder(ResourceLocation id) {
        return byId.computeIfAbsent(id, k -> new Holder.Reference<>(k));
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

    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return holder(key.m_135782_());
    }
}
