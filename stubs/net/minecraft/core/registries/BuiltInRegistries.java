// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> f_256780_ = new MappedRegistry<>();
    public static final Registry<Item> f_257033_ = new MappedRegistry<>();
    public static final Registry<CreativeModeTab> f_279662_ = new MappedRegistry<>();

    private BuiltInRegistries() {
    }
}
