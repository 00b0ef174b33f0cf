// Stand-in for the host's net.minecraftforge.registries.ForgeRegistry: a registry over the vanilla Registry it wraps.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> vanilla;

    ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> vanilla) {
        this.key = key;
        this.vanilla = vanilla;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    /**
     * Forge's ForgeRegistry throws once the registry is locked, but this stub accepts a
     * registration at any time and writes it straight into the wrapped vanilla registry.
     */
    @Override
    public void register(ResourceLocation name, V value) {
        if (containsKey(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        Registry.m_122965_(vanilla, name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return vanilla.m_7745_(name) != null;
    }

    @Override
    public V getValue(ResourceLocation name) {
        return vanilla.m_7745_(name);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla.m_7981_(value);
    }
}
