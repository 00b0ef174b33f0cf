/*
 * Declares the guild content under the mhr namespace: the board block and its item, the Hinoa
 * entity with a spawn egg, the invitation item and the menu type. install attaches each
 * DeferredRegister to the bus it is given, since none takes effect until attached, so it has to
 * run before registration. It also registers the network channel, entity attributes, creative tab
 * entries, and the server and client event listeners.
 */
package dev.mhr.guild;

import dev.mhr.guild.client.GuildClient;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class GuildModule {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "mhr");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.f_256798_, "mhr");

    public static final RegistryObject<Block> BOARD = BLOCKS.register("quest_board", GuildBoard::new);
    /**
     * The supplier runs during item registration, which comes after blocks, so BOARD.get()
     * resolves by then.
     */
    public static final RegistryObject<Item> BOARD_ITEM = ITEMS.register("quest_board",
            () -> new BlockItem(BOARD.get(), new Item.Properties()));
    public static final RegistryObject<EntityType<HinoaEntity>> HINOA = ENTITIES.register("hinoa",
            () -> EntityType.Builder.m_20704_(HinoaEntity::new, MobCategory.CREATURE).m_20699_(0.65F, 1.9F).m_20702_(10)
                    .m_20712_("mhr:hinoa"));
    public static final RegistryObject<Item> INVITATION = ITEMS.register("guild_invitation", GuildInvitation::new);
    /**
     * Takes the HINOA RegistryObject itself as a supplier, so the entity type is only resolved
     * later.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("hinoa_spawn_egg",
            () -> new ForgeSpawnEggItem(HINOA, 0x8C292B, 0xF1DEB4, new Item.Properties()));
    /**
     * The client builds its copy through fromNetwork, from the buffer that GuildMenu.open writes.
     */
    public static final RegistryObject<MenuType<GuildMenu>> MENU = MENUS.register("guild",
            () -> IForgeMenuType.create(GuildMenu::fromNetwork));

    public static void install(IEventBus bus) {
        BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus); MENUS.register(bus);
        // Supplies HinoaEntity.attributes() for HINOA when the attribute creation event fires.
        GuildNetwork.register(); bus.addListener((EntityAttributeCreationEvent event) -> event.put(HINOA.get(), HinoaEntity.attributes().m_22265_()));
        // Tabs are matched by their registry key.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Compares the full key string, so only tabs keyed mhr:misc and mhr:creatures receive
            // entries.
            String tab = event.getTabKey().m_135782_().toString();
            if (tab.equals("mhr:misc")) { event.m_246326_(BOARD_ITEM.get()); event.m_246326_(INVITATION.get()); }
            if (tab.equals("mhr:creatures")) event.m_246326_(EGG.get());
        });
        // GuildCatalog and GuildEvents listen on the global Forge bus, not on the bus passed in.
        MinecraftForge.EVENT_BUS.register(GuildCatalog.class);
        MinecraftForge.EVENT_BUS.register(GuildEvents.class);
        // Client classes are touched only on the client dist, so a dedicated server never loads
        // GuildClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            bus.register(GuildClient.class);
            MinecraftForge.EVENT_BUS.register(GuildClient.CounterPresentation.class);
        });
    }

    private GuildModule() {}
}
