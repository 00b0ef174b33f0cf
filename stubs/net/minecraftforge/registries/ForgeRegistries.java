// Stand-in for the host's net.minecraftforge.registries.ForgeRegistries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class ForgeRegistries {
    /** Every registry by its key's location, in the order the host posts their RegisterEvents. */
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = make(Registries.f_256747_, BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = make(Keys.ITEMS, BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make(key("mob_effect"), BuiltInRegistries.f_256974_);
    /**
     * Sound events, block entity types, particle types, attributes and features each get a new
     * MappedRegistry here, not the built-in vanilla registry that Forge's wraps.
     */
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make(key("sound_event"), new MappedRegistry<>());
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make(Registries.f_256939_, BuiltInRegistries.f_256780_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make(key("block_entity_type"), new MappedRegistry<>());
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make(key("particle_type"), new MappedRegistry<>());
    public static final IForgeRegistry<Attribute> ATTRIBUTES = make(key("attribute"), new MappedRegistry<>());
    public static final IForgeRegistry<Feature<?>> FEATURES = make(key("worldgen/feature"), new MappedRegistry<>());

    static {
        make(Registries.f_279569_, BuiltInRegistries.f_279662_);
    }

    private ForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");

        private Keys() {
        }
    }

    private static <V> ResourceKey<Registry<V>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }

    private static synchronized <V> ForgeRegistry<V> make(ResourceKey<Registry<V>> key, Registry<V> vanilla) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(key, vanilla);
        REGISTRIES.put(key.m_135782_(), registry);
        return registry;
    }

    /** The registry for key; a registry the host does not list yet is created empty. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> registry(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistry<?> found = REGISTRIES.get(key.m_135782_());
        return found != null ? (ForgeRegistry<V>) found : make((ResourceKey<Registry<V>>) key, new MappedRegistry<>());
    }

    /** Every registry, for the host to post one RegisterEvent each after the mod is constructed. */
    public static synchronized List<ForgeRegistry<?>> all() {
        return new ArrayList<>(REGISTRIES.values());
    }
}
