/*
 * A client-only subscriber on the mod event bus; its one handler runs when overlays are registered
 * and adds the HUD under the id equipment.
 */
package dev.mhr.client;

import dev.mhr.equipment.client.EquipmentHud;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the equipment HUD as a GUI overlay drawn above all others. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MonsterNoticeOverlay {
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("equipment", EquipmentHud::render);
    }

    private MonsterNoticeOverlay() {}
}
