// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /**
     * These are plain MappedRegistry objects here, while in Minecraft the entity type, item and
     * block registries are defaulted ones, with pig, air and air as their defaults.
     */
    public static final Registry<EntityType<?>> f_256780_ = new MappedRegistry<>();
    public static final Registry<Item> f_257033_ = new MappedRegistry<>();
    public static final Registry<CreativeModeTab> f_279662_ = new MappedRegistry<>();
    public static final Registry<Block> f_256975_ = new MappedRegistry<>();
    public static final Registry<MobEffect> f_256974_ = new MappedRegistry<>();

    // The host fills its built-in registries at bootstrap, so vanilla entries resolve by name from the start.
    static {
        for (String bootstrap : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.EntityType")) {
            try {
                Class.forName(bootstrap, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
