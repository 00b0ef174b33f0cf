/*
 * Links a ridden creature to its rider's Wirebug pool. Stock, evade checks and spending each look
 * up the host's rider and act only when that rider is a player, and a server tick handler advances
 * every player's recharge whether or not they are mounted.
 */
package dev.mhr.hunting;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class RideResources {
  public static final int RECHARGE_TICKS = 10;
  private RideResources() {}
  /**
   * Reports 0 when the host has no rider or the rider is not a player, so a missing pool reads as
   * empty stock.
   */
  public static int stock(LivingEntity host) {
    LivingEntity rider = RideAttachments.rider(host);
    return rider instanceof Player p ? Wirebugs.state(p).available() : 0;
  }
  /**
   * Evades that don't cancel are free; a cancel evade needs at least one Wirebug in stock.
   */
  public static boolean canEvade(LivingEntity host, boolean cancel) {
    if (!cancel) return true;
    return stock(host) > 0;
  }
  /**
   * Only a cancel evade costs a Wirebug, and the value returned is the stock after spending, read
   * back through stock().
   */
  public static int spend(LivingEntity host, boolean cancel) {
    LivingEntity rider = RideAttachments.rider(host);
    if (cancel && rider instanceof Player p)
      Wirebugs.spendMounted(p, RECHARGE_TICKS);
    return stock(host);
  }
  public static void advance(LivingEntity host) {
    LivingEntity rider = RideAttachments.rider(host);
    if (rider instanceof Player p) Wirebugs.advance(p);
  }
  /** Advances every player's Wirebug recharge on the server at the end of each tick. */
  @SubscribeEvent
  public static void playerTick(TickEvent.PlayerTickEvent event) {
    // Skips the start phase and client-side levels, so the advance runs once per player per tick
    // on the server.
    if (!CreatureOnlyRuntime.ENABLED
        || event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
    Wirebugs.advance(event.player);
  }
}
