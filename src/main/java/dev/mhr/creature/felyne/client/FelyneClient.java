/*
 * Client-side setup handlers that hook Felyne content into the game's client registries: a
 * dialogue overlay, two resource reload listeners, renderers for three entity types and the screen
 * for the Felyne menu. Each is a static handler run by the event bus when its event fires, and
 * they share no state.
 */
package dev.mhr.creature.felyne.client;

import dev.mhr.creature.felyne.FelyneMenu;
import dev.mhr.creature.felyne.FelyneModule;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class FelyneClient {

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so the dialogue draws over the rest of the HUD.
        event.registerAboveAll("felyne_dialogue", FelyneHud::render);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new FelyneEffects());
        event.registerReloadListener(new FelyneDragonator());
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(FelyneModule.ENTITY.get(), FelyneRenderer::new);
        event.registerEntityRenderer(FelyneModule.GADGET.get(), FelyneGadgetRenderer::new);
        event.registerEntityRenderer(FelyneModule.DRAGONATOR.get(), FelyneDragonatorRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Screen registration is queued to run on the main thread after parallel setup; the cast
        // pins the factory's generic types so the menu type and screen class line up.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                FelyneModule.MENU.get(),
                (MenuScreens.ScreenConstructor<FelyneMenu, FelyneScreen>) (menu, inventory, title) -> new FelyneScreen(menu, inventory, title)));
    }
}
