package dev.mhr.compat.bettercombat;

import dev.mhr.wirebug.client.WirebugClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

/** Interrupts Better Combat's predictive cadence before it can spend an attack. */
public final class HunterCombatClient {
    /** Whether Better Combat is present. */
    public static boolean loaded() { return ModList.get().isLoaded("bettercombat"); }
    /** Cancels attacks and animations of the local player while combat is blocked or a wirebug is aimed. */
    public static void interrupt() {
        // This guard keeps BetterCombatAccess from initialising without Better Combat, since its
        // static fields would throw.
        if (!loaded()) return;
        Minecraft mc = Minecraft.m_91087_();
        // There is nothing to do before a local player exists.
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        // Aiming a wirebug also cancels, so the aim cannot spend an attack as well.
        if (HunterCombatState.blocked(player) || WirebugClient.aiming()) {
            BetterCombatAccess.cancel(mc);
            silence(player);
        }
    }
    /** Runs first, at the start of each client tick. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the start phase is handled, so cancellation comes before the rest of the tick's
        // work.
        if (e.phase == TickEvent.Phase.START) interrupt();
    }
    /** Silences blocked players before they render. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderPlayerEvent.Pre e) {
        // Applies to every rendered player, not only the local one. Cadence is cancelled only for
        // the local player, in interrupt().
        if (e.getEntity() instanceof AbstractClientPlayer player &&
                HunterCombatState.blocked(player)) silence(player);
    }
    /** Only touches Better Combat when it is loaded. */
    public static void silence(AbstractClientPlayer player) {
        if (loaded()) BetterCombatAccess.silence(player);
    }
    public static void pairedCamera(AbstractClientPlayer player) {
        if (loaded()) BetterCombatAccess.pairedCamera(player);
    }
    private HunterCombatClient() {}
}
