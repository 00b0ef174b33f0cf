// Stand-in for the host's net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> {
    T m_7745_(ResourceLocation id);

    ResourceLocation m_7981_(T value);

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    Holder<T> m_263177_(T value);

    Iterable<Holder<T>> m_206058_(TagKey<T> tag);

    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).put(id, value);
        return value;
    }
}
