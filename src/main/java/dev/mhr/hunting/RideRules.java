/*
 * Sets mounted-attack flags and runs the punisher window for a ridden creature. tick() starts a
 * game-time deadline once the ride gauge reaches 100, stores it in the host's persistent data and
 * pushes it to tracking clients. clear() and receive() remove or overwrite that same key on each
 * side, and punisherTicks() reads the deadline back as remaining ticks.
 */
package dev.mhr.hunting;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mhr")
public final class RideRules {
  public static final int PUNISHER_TICKS = 200;
  public static final int BASE_TIME = 2_000;
  private static final String DEADLINE = "MhrRidePunisherUntil";
  private RideRules() {}

  public static boolean mountedAttack(DamageSource source) {
    RideController ride = RideControllers.of(source.m_7639_());
    return ride != null && ride.controlled();
  }

  /**
   * Hits from a controlled mount feed readiness only while it is launching.
   */
  public static boolean suppressesReadyBuildup(DamageSource source) {
    RideController ride = RideControllers.of(source.m_7639_());
    return ride != null && ride.controlled() && !ride.launching();
  }

  /**
   * Returns the full 200 when no deadline is stored. Otherwise it returns the remaining game ticks
   * clamped to 0..200; for example, deadline 1200 at time 1150 gives 50.
   */
  public static int punisherTicks(LivingEntity host) {
    CompoundTag data = host.getPersistentData();
    if (!data.m_128441_(DEADLINE)) return PUNISHER_TICKS;
    return (int) Math.max(0L, Math.min((long) PUNISHER_TICKS,
        data.m_128454_(DEADLINE) - host.m_9236_().m_46467_()));
  }

  /**
   * Returns true while there is no controller, the ride is punishing or the gauge is below 100,
   * and clears any stale deadline in that case. Past that point it returns false once the 200-tick
   * window has run out.
   */
  static boolean tick(LivingEntity host) {
    RideController ride = RideControllers.of(host);
    CompoundTag data = host.getPersistentData();
    if (ride == null || ride.punishing() || ride.gauge() < 100) {
      if (data.m_128441_(DEADLINE)) clear(host);
      return true;
    }
    // The deadline is set once and is not pushed back by later ticks.
    if (!data.m_128441_(DEADLINE)) {
      long deadline = host.m_9236_().m_46467_() + PUNISHER_TICKS;
      data.m_128356_(DEADLINE, deadline);
      sync(host, deadline);
    }
    return punisherTicks(host) > 0;
  }

  public static void clear(LivingEntity host) {
    RideTransfer.clear(host);
    host.getPersistentData().m_128473_(DEADLINE);
    // Only the server sends; a zero deadline tells clients to drop the key.
    if (!host.m_9236_().f_46443_) sync(host, 0L);
  }
  private static void sync(LivingEntity host, long deadline) {
    HuntNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> host),
        new HuntNetwork.RideClock(host.m_19879_(), deadline));
  }
  /**
   * Any deadline of zero or less removes the key, which matches the zero that clear() sends.
   */
  public static void receive(LivingEntity host, long deadline) {
    if (deadline <= 0L) host.getPersistentData().m_128473_(DEADLINE);
    else host.getPersistentData().m_128356_(DEADLINE, deadline);
  }

  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    // A host with no stored deadline reads as 0 here, so a newly tracking player receives the same
    // removal.
    if (event.getEntity() instanceof ServerPlayer player
        && event.getTarget() instanceof LivingEntity host)
      HuntNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
          new HuntNetwork.RideClock(host.m_19879_(), host.getPersistentData().m_128454_(DEADLINE)));
  }
}
