/*
 * Declares deferred registers in the "mhr" namespace for the table block, its block item, the menu
 * type, the forging recipe type and its serializer. install must run with the event bus these
 * registers attach to. It also registers the network messages, a creative-tab listener and, on the
 * client dist only, the SmithyClient class.
 */
package dev.mhr.smithy;

import dev.mhr.smithy.client.SmithyClient;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SmithyModule {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "mhr");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.f_256798_, "mhr");
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.f_256954_, "mhr");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.f_256764_, "mhr");

    public static final RegistryObject<Block> TABLE = BLOCKS.register("smithy", SmithyBlock::new);
    public static final RegistryObject<Item> TABLE_ITEM = ITEMS.register("smithy", () -> new BlockItem(TABLE.get(), new Item.Properties()));
    /**
     * The client builds its menu through fromNetwork, which reads the table position from the
     * packet buffer.
     */
    public static final RegistryObject<MenuType<SmithyMenu>> MENU = MENUS.register("smithy", () -> IForgeMenuType.create(SmithyMenu::fromNetwork));
    public static final RegistryObject<RecipeType<SmithyRecipe>> TYPE = TYPES.register("weapon_forging",
            () -> new RecipeType<SmithyRecipe>() { public String toString() { return "mhr:weapon_forging"; } });
    public static final RegistryObject<RecipeSerializer<SmithyRecipe>> SERIALIZER = SERIALIZERS.register("weapon_forging", SmithyRecipe.Serializer::new);

    public static void install(IEventBus bus) {
        // Registers the message on CHANNEL, which also triggers the channel's static
        // initialisation before any registry is attached.
        SmithyNetwork.register();
        BLOCKS.register(bus);
        ITEMS.register(bus);
        MENUS.register(bus);
        TYPES.register(bus);
        SERIALIZERS.register(bus);
        bus.addListener(SmithyModule::tab);
        // The nested supplier means SmithyClient is referenced only when running on the client
        // dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> bus.register(SmithyClient.class));
    }
    private static void tab(BuildCreativeModeTabContentsEvent event) {
        // The table item is added only to the tab whose key location string is exactly "mhr:misc".
        if (event.getTabKey().m_135782_().toString().equals("mhr:misc")) event.m_246326_((ItemLike) TABLE_ITEM.get());
    }
    private SmithyModule() {}
}
