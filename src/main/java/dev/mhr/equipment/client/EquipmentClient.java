/*
 * Registers the sharpen key and, on each client tick, turns every pending press into a Request to
 * the server. Without a player it resets the client sharpness rules instead.
 */
package dev.mhr.equipment.client;

import dev.mhr.compat.bettercombat.HunterCombatClient;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.equipment.EquipmentNetwork;
import dev.mhr.equipment.SharpnessRules;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EquipmentClient {
    // Defaults to the R key.
    public static final KeyMapping SHARPEN = new KeyMapping("key.mhr.sharpen",
            82, "key.categories.mhr");

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // Dropping server-sent rules here means the next world starts from defaults until its
            // server sends its own.
            SharpnessRules.resetClient();
            return;
        }
        HunterCombatClient.pairedCamera(mc.f_91074_);
        // No requests go out while a screen is open, though pairedCamera still runs.
        if (mc.f_91080_ != null) return;
        // The loop drains every queued press, sending one Request each that carries m_21023_'s
        // result for SHARPENING.
        while (SHARPEN.m_90859_()) EquipmentNetwork.CHANNEL.sendToServer(
                new EquipmentNetwork.Request(mc.f_91074_.m_21023_(EquipmentModule.SHARPENING.get())));
    }

    public static class Setup {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(SHARPEN);
        }
    }
}
