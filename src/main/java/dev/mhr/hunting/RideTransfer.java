/*
 * Moves a launched mount's rider onto the first creature the mount hits. contact() records one
 * eligible target per host. tick(), run from the session tick or afterContacts(), consumes that
 * record, ends the launch contact and tries to mount the rider on the target. While that attempt
 * runs, a thread-local ticket lets authorized() approve exactly that receiver and rider pair.
 */
package dev.mhr.hunting;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.RideAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

/** Transfers the rider onto another creature after a collision during a launch. */
public final class RideTransfer {
  private record Ticket(LivingEntity receiver, ServerPlayer rider) {}

  /** The first collision wins.  Its selection, not movement-list order,
      determines which monster receives the rider. */
  private static final Map<LivingEntity, LivingEntity> CONTACTS = new WeakHashMap<>();
  private static final ThreadLocal<Ticket> MOUNT = new ThreadLocal<>();

  private RideTransfer() {}

  /**
   * Ignores client-side levels, mounts that are not launching, the host itself, dead or player
   * targets, targets in another level and the host's allies.
   */
  public static void contact(LivingEntity host, LivingEntity target) {
    RideController ride = RideControllers.of(host);
    if (target == null || host.m_9236_().f_46443_ || ride == null
        || !ride.launching() || target == host || !target.m_6084_()
        || target instanceof Player
        || target.m_9236_() != host.m_9236_() || host.m_7307_(target)) return;
    CONTACTS.putIfAbsent(host, target);
  }

  public static boolean afterContacts(LivingEntity host) { return tick(host); }

  static boolean tick(LivingEntity host) {
    // Removing the entry first means a contact is used once, even when the transfer is then
    // refused.
    LivingEntity target = CONTACTS.remove(host);
    if (target == null) return false;
    RideController ride = RideControllers.of(host);
    if (ride == null || !ride.launching()) return false;
    LivingEntity owner = RideAttachments.rider(host);
    if (!(owner instanceof ServerPlayer rider) || !RideSession.validRider(host, rider)) return false;

    // The receiver must be uncontrolled and either ready already or made ready by this launch.
    RideController receiver = target.m_6084_() ? RideControllers.of(target) : null;
    boolean ready = receiver != null && !receiver.controlled()
        && (receiver.ready() || receiver.tryReadyFromLaunch(host));
    boolean grounded = target.m_20096_();
    ride.endLaunchContact();
    boolean mounted = false;
    if (ready && rider.m_6084_() && !rider.m_20159_()
        && rider.m_9236_() == target.m_9236_()) {
      MOUNT.set(new Ticket(target, rider));
      // The ticket is removed in finally, so authorized() is true only inside this interact() call
      // on this thread.
      try { mounted = receiver.interact(rider); }
      finally { MOUNT.remove(); }
    }
    // Logs when a receiving controller existed but the mount did not happen, including readiness,
    // grounding and positions.
    if (receiver != null && !mounted)
      LoggerFactory.getLogger(RideTransfer.class).warn(
          "Launch transfer rejected: source={} target={} ready={} grounded={} "
              + "targetPos={} riderPos={} riderAlive={} passenger={} disabled={}",
          host.m_6095_(), target.m_6095_(), ready, grounded, target.m_20182_(),
          rider.m_20182_(), rider.m_6084_(), rider.m_20159_(), CommonEvents.disabled(rider));
    // Returns true whenever a pending contact was processed for a launching mount with a valid
    // rider, whether or not the rider moved, and that makes the session skip the rest of its tick.
    return true;
  }

  public static boolean authorized(LivingEntity host, LivingEntity rider) {
    Ticket ticket = MOUNT.get();
    return ticket != null && ticket.receiver() == host && ticket.rider() == rider;
  }

  public static void clear(LivingEntity host) { CONTACTS.remove(host); }
}
