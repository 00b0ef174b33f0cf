/*
 * Declares the Tigrex content for the "mhr" namespace and holds each entry in a deferred register.
 * That content is entity types for the creature, its rock and its tail, a spawn egg, five material
 * items, two particle types, and one sound event per name from CreatureResources. Class
 * initialization also parses the sound cue table and the sound routing JSON from the classpath, so
 * a missing or malformed file fails the class load. install() must run once with the mod event bus
 * before registration happens. It registers a combat rig check, attaches the four registers, and
 * adds listeners that supply entity attributes and fill two creative tabs.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundRoutes;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TigrexModule {
    /**
     * Gson fills these components by name, so source_frame and the other names must match the keys
     * in sound_events.json exactly.
     */
    public record Cue(double source_frame, String trigger, List<String> sounds, boolean resolved) {}
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");
    private static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "mhr");
    public static final RegistryObject<SimpleParticleType> DUST = PARTICLES.register("tigrex/rock_dust", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> GROUND_DUST = PARTICLES.register("tigrex/ground_dust", () -> new SimpleParticleType(false));
    public static final Map<String, List<Cue>> CUES = load("/data/mhr/tigrex/sound_events.json", new TypeToken<Map<String, List<Cue>>>() {});
    public static final CreatureSoundRoutes AUDIO_ROUTES =
            new CreatureSoundRoutes(load("/data/mhr/tigrex/sound-routing.json", new TypeToken<JsonObject>() {}));
    /**
     * The static block below fills this in the order CreatureResources.soundNames returns. It is
     * keyed by the bare name, while the registry path carries the "tigrex/" prefix.
     */
    public static final Map<String, RegistryObject<SoundEvent>> EVENTS = new LinkedHashMap<>();

    /**
     * Width and height are both 2.5 times TigrexEntity.SIZE_RATIO, while the rock and tail below
     * scale by WORLD_RATIO instead.
     */
    public static final RegistryObject<EntityType<TigrexEntity>> ENTITY = ENTITIES.register("tigrex", () -> EntityType.Builder.m_20704_(TigrexEntity::new, MobCategory.MONSTER).m_20699_(2.5f * TigrexEntity.SIZE_RATIO, 2.5f * TigrexEntity.SIZE_RATIO).m_20702_(16).m_20717_(1).m_20712_("mhr:tigrex"));
    public static final RegistryObject<EntityType<TigrexRock>> ROCK = ENTITIES.register("tigrex_rock", () -> EntityType.Builder.m_20704_(TigrexRock::new, MobCategory.MISC).m_20699_(0.9f * TigrexEntity.WORLD_RATIO, 0.9f * TigrexEntity.WORLD_RATIO).m_20702_(12).m_20717_(1).m_20712_("mhr:tigrex_rock"));
    public static final RegistryObject<EntityType<TigrexTail>> TAIL = ENTITIES.register("tigrex_tail", () -> EntityType.Builder.m_20704_(TigrexTail::new, MobCategory.MISC).m_20699_(5.7f * TigrexEntity.WORLD_RATIO, 1.32f * TigrexEntity.WORLD_RATIO).m_20702_(12).m_20717_(2).m_20712_("mhr:tigrex_tail"));
    /**
     * ENTITY is passed as a RegistryObject supplier, so the egg reads the entity type when needed
     * rather than at construction.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("tigrex/spawn_egg", () -> new ForgeSpawnEggItem(ENTITY, 0xC99137, 0x334E71, new Item.Properties()) {
        @Override public String getCreatorModId(ItemStack stack) { return "mhr"; }
    });
    /**
     * When CreatureOnlyRuntime.ENABLED is true, nothing is registered and the field gets null, so
     * the material fields below hold items only in the other mode.
     */
    private static RegistryObject<Item> item(String path) {
        return CreatureOnlyRuntime.ENABLED ? null :
                ITEMS.register(path, () -> new Item(new Item.Properties()) {
                    @Override public String getCreatorModId(ItemStack stack) { return "mhr"; }
                });
    }
    public static final RegistryObject<Item> SCALE_ITEM = item("tigrex/scale");
    public static final RegistryObject<Item> SHELL_ITEM = item("tigrex/shell");
    public static final RegistryObject<Item> FANG_ITEM = item("tigrex/fang");
    public static final RegistryObject<Item> CLAW_ITEM = item("tigrex/claw");
    public static final RegistryObject<Item> TAIL_ITEM = item("tigrex/tail");
    /**
     * A missing resource makes requireNonNull throw, and that or any parse error is rethrown as
     * IllegalStateException carrying the path; try-with-resources closes the reader either way.
     * The TypeToken keeps the generic type, so Gson builds Map<String, List<Cue>> rather than raw
     * maps.
     */
    private static <T> T load(String path, TypeToken<T> type) {
        try (var r = new InputStreamReader(Objects.requireNonNull(TigrexModule.class.getResourceAsStream(path)), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, type.getType());
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }
    static {
        // Static initializers run in textual order, so SOUNDS and EVENTS already exist here. name
        // is a fresh variable on each iteration, so each supplier builds its own location.
        for (String name : CreatureResources.soundNames("tigrex")) {
            EVENTS.put(name, SOUNDS.register("tigrex/" + name, () -> SoundEvent.m_262824_(new ResourceLocation("mhr", "tigrex/" + name))));
        }
    }
    public static void install(IEventBus bus) {
        final var key = new ResourceLocation("mhr", "tigrex");
        // The callback checks a profile's bones against TigrexCombatRig's skeleton names and the
        // native contract's model hash.
        CombatRigs.register(key, profile -> profile.validateBones(
                TigrexCombatRig.SKELETON.names(),
                TigrexNativeRig.CONTRACT.model_sha256()));
        ENTITIES.register(bus);
        ITEMS.register(bus);
        SOUNDS.register(bus);
        PARTICLES.register(bus);
        // Supplies the attribute set from TigrexEntity.attributes() for the creature type only;
        // the rock and tail types get none here.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ENTITY.get(), TigrexEntity.attributes().m_22265_()));
        // Tabs are matched by the string form of their key location, so the egg goes only into
        // mhr:creatures and the five materials only into mhr:materials.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().m_135782_().toString().equals("mhr:creatures")) event.m_246326_(EGG.get());
            if (event.getTabKey().m_135782_().toString().equals("mhr:materials")) {
                event.m_246326_(SCALE_ITEM.get()); event.m_246326_(SHELL_ITEM.get());
                event.m_246326_(FANG_ITEM.get()); event.m_246326_(CLAW_ITEM.get()); event.m_246326_(TAIL_ITEM.get());
            }
        });
    }
}
