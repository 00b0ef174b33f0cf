/*
 * Registers the Zinogre entity, its thunder entity, a spawn egg and one sound event per name from
 * CreatureResources under the "mhr" namespace, and wires them into the mod event bus. The static
 * registers and the sound loop fill the deferred registers when the class loads, but entries only
 * go live after install hands each register to the bus. install also registers a combat rig
 * callback that checks the profile against the Zinogre skeleton and clip lengths before
 * ZinogreMoves.prepare sees it.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundNetwork;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ZinogreModule {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES, "mhr"
    );
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS, "mhr"
    );

    public static final RegistryObject<EntityType<ZinogreEntity>> ENTITY = ENTITIES.register(
            "zinogre", () -> EntityType.Builder.<ZinogreEntity>m_20704_(
                            ZinogreEntity::new, MobCategory.CREATURE)
                    .m_20699_(3.6F * ZinogreAssets.WORLD_RATIO, 3.8F * ZinogreAssets.WORLD_RATIO)
                    .m_20702_(20).m_20717_(1).m_20712_("mhr:zinogre")
    );

    public static final RegistryObject<EntityType<ZinogreThunder>> THUNDER = ENTITIES.register(
            "zinogre_thunder", () -> EntityType.Builder.<ZinogreThunder>m_20704_(
                            ZinogreThunder::new, MobCategory.MISC)
                    .m_20699_(0.8F * ZinogreAssets.WORLD_RATIO, 0.8F * ZinogreAssets.WORLD_RATIO)
                    .m_20702_(16).m_20717_(1).m_20712_("mhr:zinogre_thunder")
    );

    public static final RegistryObject<Item> EGG = ITEMS.register(
            "zinogre/spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY, 0x26636d, 0xe5db7b, new Item.Properties()) {
                @Override
                public String getCreatorModId(final ItemStack stack) {
                    return "mhr";
                }
            }
    );

    /**
     * Keys keep the order returned by CreatureResources.soundNames, and each value is registered
     * as "zinogre/<name>" with 64.0F as its second argument.
     */
    public static final Map<String, RegistryObject<SoundEvent>> EVENTS = new LinkedHashMap<>();

    static {
        try {
            for (String name : CreatureResources.soundNames("zinogre")) {
                EVENTS.put(name, SOUNDS.register(
                        "zinogre/" + name,
                        () -> SoundEvent.m_262856_(
                                new ResourceLocation("mhr", "zinogre/" + name),
                                64.0F
                        )
                ));
            }
        } catch (Exception error) {
            // Any failure while listing or registering sounds is rethrown, so loading this class
            // fails instead of leaving a partly filled EVENTS map.
            throw new IllegalStateException("Zinogre sound registry", error);
        }
    }

    public static void install(final IEventBus bus) {
        CreatureSoundNetwork.register();
        // The callback first validates bone names against the skeleton and fingerprint, then
        // checks every contact window, and only prepares the moves once all checks pass.
        CombatRigs.register(new ResourceLocation("mhr", "zinogre"), profile -> {
            profile.validateBones(ZinogreAssets.SKELETON.names(),
                    ZinogreAssets.GEOMETRY_FINGERPRINT);
            for (CombatRigProfile.Window window : profile.windows()) {
                // A window passes only when its action exists and its end is not past the clip
                // length: with a 40-tick clip, an end of 40 passes but 40.5 throws.
                if (ZinogreAssets.ACTIONS.containsKey(window.action())
                        && !(window.end() > ZinogreAssets.get(window.action()).ticks())) {
                    continue;
                }
                throw new IllegalArgumentException(
                        "Zinogre contact outside clip " + window.action()
                );
            }
            ZinogreMoves.prepare(profile);
        });
        // The three deferred registers are attached here, so ENTITY, EGG and EVENTS cannot be
        // resolved before install has run.
        ENTITIES.register(bus);
        ITEMS.register(bus);
        SOUNDS.register(bus);
        bus.addListener((EntityAttributeCreationEvent event) ->
                event.put(ENTITY.get(), ZinogreEntity.attributes().m_22265_()));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The egg is added only to the tab whose key reads exactly "mhr:creatures".
            if (event.getTabKey().m_135782_().toString().equals("mhr:creatures")) {
                event.m_246326_(EGG.get());
            }
        });
        bus.addListener((SpawnPlacementRegisterEvent event) -> event.register(
                ENTITY.get(),
                SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, position, random) -> {
                    BlockState ground = level.m_8055_(position.m_7495_());
                    var fluid = level.m_6425_(position);
                    return ground.m_280296_() && fluid.m_76178_()
                            && Mob.m_217057_(type, level, reason, position,
                            random);
                },
                SpawnPlacementRegisterEvent.Operation.REPLACE
        ));
    }

    private ZinogreModule() {
    }
}
