/*
 * Holds back a hotbar change while the held weapon must first be sheathed. request records the
 * original slot and a target, then tells the server about the target while leaving the local
 * selected slot alone. It returns true to show the change was taken. refresh, also run at the end
 * of each client tick, drops the pending state once the inventory or selected slot changes or no
 * sheathe is needed.
 */
package dev.mhr.weapon.action.client;

import dev.mhr.weapon.WeaponTransitions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Tracks a pending hotbar selection while the held weapon still needs to be sheathed. */
public final class WeaponSelectionClient {
    private static Inventory inventory;
    private static int origin = -1;
    private static int target = -1;
    private WeaponSelectionClient() {}

    public static boolean request(Inventory inv, int slot) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_150109_() != inv || slot < 0 || slot >= 9) return false;
        refresh(inv);
        if (!WeaponTransitions.needsSheathe(player)) {
            reset();
            return false;
        }
        // With nothing pending, choosing the current slot is left to normal handling. With a
        // target pending, choosing the origin again resends the origin slot.
        if (slot == inv.f_35977_ && target < 0) return false;
        if (target != slot) {
            inventory = inv;
            origin = inv.f_35977_;
            target = slot;
            player.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(slot));
        }
        return true;
    }

    public static boolean scroll(Inventory inv, double velocity) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_150109_() != inv || velocity == 0.0D) return false;
        refresh(inv);
        int base = target >= 0 ? target : inv.f_35977_;
        // Positive scroll steps one slot left from the pending target, wrapping around: from slot
        // 0 it moves to floorMod(-1, 9) = 8.
        return request(inv, Math.floorMod(base - (velocity > 0.0 ? 1 : -1), 9));
    }

    private static void refresh(Inventory inv) {
        if (inventory != inv || inv.f_35977_ != origin
                || !WeaponTransitions.needsSheathe(Minecraft.m_91087_().f_91074_)) {
            reset();
        }
    }

    private static void reset() { inventory = null; target = origin = -1; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) reset();
        else refresh(player.m_150109_());
    }
}
