/*
 * Registers the Barroth creature and its mud projectile entity types and a spawn egg under the mhr
 * namespace, and connects them to a mod event bus. install takes that bus and installs sounds and
 * sites, registers a combat rig check, attaches both deferred registers, and adds listeners for
 * entity attributes and the creative tab.
 */
package dev.mhr.creature.barroth;

import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.barroth.world.BarrothSites;

import net.minecraft.resources.ResourceLocation;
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

public final class BarrothModule {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");

    /**
     * Hitbox width and height both scale with BarrothAssets.WORLD_RATIO, and the mud projectile
     * below is scaled the same way.
     */
    public static final RegistryObject<EntityType<BarrothEntity>> ENTITY = ENTITIES.register("barroth",
            () -> EntityType.Builder.<BarrothEntity>m_20704_(BarrothEntity::new, MobCategory.CREATURE)
                    .m_20699_(3.2F * BarrothAssets.WORLD_RATIO, 4.4F * BarrothAssets.WORLD_RATIO)
                    .m_20702_(20).m_20717_(1).m_20712_("mhr:barroth"));

    public static final RegistryObject<EntityType<BarrothMud>> MUD = ENTITIES.register("barroth_mud",
            () -> EntityType.Builder.<BarrothMud>m_20704_(BarrothMud::new, MobCategory.MISC)
                    .m_20699_(0.5F * BarrothAssets.WORLD_RATIO, 0.5F * BarrothAssets.WORLD_RATIO)
                    .m_20702_(12).m_20717_(1).m_20712_("mhr:barroth_mud"));

    public static final RegistryObject<Item> EGG = ITEMS.register("barroth/spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY, 0x584937, 0x90775B, new Item.Properties()) {
                @Override public String getCreatorModId(ItemStack stack) { return "mhr"; }
            });

    public static void install(IEventBus bus) {
        BarrothSounds.install(bus);
        BarrothSites.install(bus);
        // The check throws if the bones do not match the skeleton and fingerprint, or if an attack
        // window names an unknown action or ends after that action's clip; a window ending at tick
        // 40 on a 30-tick clip is rejected.
        CombatRigs.register(new ResourceLocation("mhr", "barroth"), profile -> {
            profile.validateBones(BarrothAssets.SKELETON.names(), BarrothAssets.GEOMETRY_FINGERPRINT);
            for (CombatRigProfile.Window window : profile.windows()) {
                if (!BarrothAssets.ACTIONS.containsKey(window.action())
                        || window.end() > BarrothAssets.get(window.action()).ticks()) {
                    throw new IllegalArgumentException("Barroth attack outside clip " + window.action());
                }
            }
        });
        // Both registers must be attached to the bus, or ENTITY, MUD and EGG never resolve.
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // ENTITY.get() is called only when the event fires, after the entity type has been
        // registered.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ENTITY.get(), BarrothEntity.attributes().m_22265_()));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The egg is added only to the tab whose key is mhr:creatures.
            if (event.getTabKey().m_135782_().toString().equals("mhr:creatures")) event.m_246326_(EGG.get());
        });
    }

    private BarrothModule() {}
}
