/*
 * Registers the Felyne content with Forge: deferred registers for three entity types, the items
 * and one menu type. It also adds listeners that attach cat attributes, spawn placement and
 * creative tab entries. Entries are added to the registers by static fields and the static block.
 * install must then be called with the mod event bus so they register. install also sets up the
 * client config, sounds, game-bus events and client-only classes.
 */
package dev.mhr.creature.felyne;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.creature.felyne.client.FelyneClient;
import dev.mhr.creature.felyne.client.FelyneEffectBuffers;
import dev.mhr.creature.felyne.client.FelyneHud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FelyneModule {
    public static final String ID = "mhr";

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
            ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.f_256798_, ID);

    /**
     * Builder suppliers run only when the register fires, so the entity constructors are not
     * touched when this class loads.
     */
    public static final RegistryObject<EntityType<FelyneEntity>> ENTITY = ENTITIES.register("felyne", () -> EntityType.Builder
            .m_20704_(FelyneEntity::new, MobCategory.CREATURE)
            .m_20699_(0.65F, 1.15F)
            .m_20702_(10)
            .m_20717_(2)
            .m_20712_("mhr:felyne"));

    public static final RegistryObject<EntityType<FelyneGadget>> GADGET = ENTITIES.register("felyne_gadget", () -> EntityType.Builder
            .m_20704_(FelyneGadget::new, MobCategory.MISC)
            .m_20699_(0.5F, 0.5F)
            .m_20702_(10)
            .m_20717_(2)
            .m_20712_("mhr:felyne_gadget"));

    public static final RegistryObject<EntityType<FelyneDragonatorEntity>> DRAGONATOR = ENTITIES.register("felyne_dragonator",
            () -> EntityType.Builder.m_20704_(FelyneDragonatorEntity::new, MobCategory.MISC)
                    .m_20699_(1.4F, 1.6F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("mhr:felyne_dragonator"));

    /**
     * The egg takes the ENTITY registry object rather than the type, which does not exist yet
     * while items are being declared.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("felyne/spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY, 0xDDD6BF, 0x637A87, new Item.Properties()));
    public static final RegistryObject<Item> MATATABI = ITEMS.register("felyne/matatabi",
            () -> new MatatabiItem(new Item.Properties()));

    public static final RegistryObject<Item> SWORD = ITEMS.register("felyne/palico_blade",
            () -> new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /**
     * fromNetwork rebuilds the menu from the buffer, so whatever opens it must write the cat's
     * entity id first.
     */
    public static final RegistryObject<MenuType<FelyneMenu>> MENU = MENUS.register("felyne/companion",
            () -> IForgeMenuType.create(FelyneMenu::fromNetwork));
    /**
     * LinkedHashMap keeps the tools in array order, which is the order they are added to the buddy
     * tab.
     */
    public static final Map<String, RegistryObject<Item>> PROPS = new LinkedHashMap<>();

    static {
        // The static block runs when the class initialises, so all 27 tools are in ITEMS before
        // install hands it to the bus. Each one is registered as felyne/tool_<key> and receives
        // its key.
        for (String key : new String[] { "horn", "drum", "barrel", "bubble", "herb", "ballista", "boomerang", "vase",
                "trap", "mine", "acorn", "pouch", "spinning_bomb", "flash", "shockbug", "pilfer", "pitfall",
                "wyvernblast", "endemic", "clover", "clover_bat", "fireworks", "mist", "lottery", "powerup", "summon",
                "dragonator" })
            PROPS.put(key, ITEMS.register("felyne/tool_" + key, () -> new FelyneToolItem(key)));
    }

    public static void install(IEventBus bus) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, FelyneClientConfig.SPEC, "mhr-felyne-client.toml");
        ENTITIES.register(bus);
        ITEMS.register(bus);
        MENUS.register(bus);
        FelyneSounds.install(bus);
        // ENTITY.get() is only called inside the listener, after the register has run.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ENTITY.get(), FelyneEntity.attributes().m_22265_()));
        // REPLACE overrides any other placement rule for this type, using ground placement and the
        // Animal check m_218104_.
        bus.addListener((SpawnPlacementRegisterEvent event) -> event.register(ENTITY.get(),
                SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Animal::m_218104_,
                SpawnPlacementRegisterEvent.Operation.REPLACE));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Both tab additions are skipped when CreatureOnlyRuntime.ENABLED is set. Tabs are
            // matched by their full id string, such as mhr:buddy.
            if (!CreatureOnlyRuntime.ENABLED
                    && event.getTabKey().m_135782_().toString().equals(ID + ":creatures"))
                event.m_246326_(EGG.get());
            if (!CreatureOnlyRuntime.ENABLED
                    && event.getTabKey().m_135782_().toString().equals(ID + ":buddy")) {
                event.m_246326_(SWORD.get());
                event.m_246326_(MATATABI.get());
                for (RegistryObject<Item> tool : PROPS.values())
                    event.m_246326_(tool.get());
            }
        });
        MinecraftForge.EVENT_BUS.register(FelyneEvents.class);
        // The nested lambda defers loading FelyneClient, FelyneEffectBuffers and FelyneHud until
        // the client dist is confirmed, so a dedicated server never loads them.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            bus.register(FelyneClient.class);
            MinecraftForge.EVENT_BUS.register(FelyneEffectBuffers.class);
            MinecraftForge.EVENT_BUS.register(FelyneHud.class);
        });
    }

    private FelyneModule() {
    }
}
