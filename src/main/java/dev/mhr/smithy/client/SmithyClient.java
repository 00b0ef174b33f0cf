/*
 * On client setup, queues work that pairs the module's menu type with a factory building a
 * SmithyScreen from the menu, player inventory and title.
 */
package dev.mhr.smithy.client;

import dev.mhr.smithy.SmithyMenu;
import dev.mhr.smithy.SmithyModule;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class SmithyClient {

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> MenuScreens.m_96206_(SmithyModule.MENU.get(),
                (MenuScreens.ScreenConstructor<SmithyMenu, SmithyScreen>) (menu, inventory, title) -> new SmithyScreen(menu, inventory, title)));
    }
}
