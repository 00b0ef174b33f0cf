/*
 * Registers the Aknosom mob, its projectile entity and its spawn egg under the "mhr" namespace and
 * wires them to the mod event bus through install. install adds listeners for spawn placement,
 * attributes and the creative tab, and registers a combat rig validator. It then attaches both
 * deferred registers to the bus. The listeners call get() on the registry objects only when their
 * events fire, after registration has run.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AknosomModule {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    public static final RegistryObject<EntityType<AknosomEntity>> ENTITY = ENTITIES.register("aknosom",
            () -> EntityType.Builder.<AknosomEntity>m_20704_(AknosomEntity::new, MobCategory.CREATURE)
                    .m_20699_(2.4962518F, 3.7443779F).m_20702_(16).m_20717_(1)
                    .m_20712_("mhr:aknosom"));
    public static final RegistryObject<EntityType<AknosomFireball>> FIREBALL = ENTITIES.register(
            "aknosom_fireball",
            () -> EntityType.Builder.<AknosomFireball>m_20704_(AknosomFireball::new, MobCategory.MISC)
                    .m_20699_(0.9615192F, 0.9615192F).m_20702_(16).m_20717_(1)
                    .m_20719_().m_20712_("mhr:aknosom_fireball"));
    public static final RegistryObject<Item> EGG = ITEMS.register("aknosom/spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY, 0xe5dfd1, 0xbc403b, new Item.Properties()) {
                @Override
                public String getCreatorModId(ItemStack stack) {
                    return "mhr";
                }
            });

    /** True from tick 13000 up to (not including) tick 23000 of the day cycle. */
    public static boolean night(Level level) {
        // floorMod keeps the result in 0..23999 even for a negative reading. For example, -1000
        // maps to 23000, which is not night, and 37000 maps to 13000, which is.
        long time = Math.floorMod(level.m_46468_(), 24000L);
        return time >= 13000L && time < 23000L;
    }

    public static void install(IEventBus bus) {
        bus.addListener((SpawnPlacementRegisterEvent event) -> event.register(ENTITY.get(),
                SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> night(level.m_6018_())
                        && level.m_8055_(pos.m_7495_()).m_280296_()
                        && level.m_6425_(pos).m_76178_()
                        && Mob.m_217057_(type, level, reason, pos, random),
                SpawnPlacementRegisterEvent.Operation.REPLACE));
        // The callback rejects the rig unless its bones match the skeleton names and geometry
        // fingerprint. Every collision window must also name a known action and end within that
        // clip: an end of 24 on a 24-tick clip passes, while 25 throws.
        CombatRigs.register(new ResourceLocation("mhr", "aknosom"), rig -> {
            rig.validateBones(AknosomAssets.SKELETON.names(),
                    AknosomAssets.GEOMETRY_FINGERPRINT);
            for (CombatRigProfile.Window window : rig.windows()) {
                if (!AknosomAssets.ACTIONS.containsKey(window.action())
                        || window.end() > AknosomAssets.get(window.action()).ticks()) {
                    throw new IllegalArgumentException(
                            "Collision window outside Aknosom clip " + window.action());
                }
            }
        });
        AknosomSounds.install(bus);
        // Both deferred registers attach here, after the listeners are added; the ENTITY.get() and
        // EGG.get() calls inside the lambdas stay deferred until their events fire.
        ENTITIES.register(bus);
        ITEMS.register(bus);
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(
                ENTITY.get(), AknosomEntity.attributes().m_22265_()));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Only the tab whose key location reads exactly "mhr:creatures" receives the egg.
            if (event.getTabKey().m_135782_().toString().equals("mhr:creatures")) {
                event.m_246326_(EGG.get());
            }
        });
    }
}
