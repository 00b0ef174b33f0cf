/*
 * Holds one rider's input state for a mount and gates commands. accept() checks the command, the
 * rider and the wall limits before it clamps the movement values. tick() ages the last input once
 * per game tick, lets a pending launch transfer take over, then advances Wirebugs and the ride
 * rules. inputExpired() compares that age with a caller's timeout, and reset() puts the fields
 * back to their starting sentinels.
 */
package dev.mhr.hunting;

import dev.mhr.attachment.RideAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class RideSession {
  public record Input(float forward, float sideways, float yaw, boolean running) {}

  private long tick = Long.MIN_VALUE;
  private long rechargeTick = Long.MIN_VALUE;
  private int inputAge = Integer.MAX_VALUE;
  private int recharge;

  /**
   * Only commands 0 through 6 are valid, and any NaN or infinite axis rejects the input.
   */
  public static boolean validInput(int command, float forward, float sideways, float yaw) {
    return command >= 0 && command <= 6 && Float.isFinite(forward)
        && Float.isFinite(sideways) && Float.isFinite(yaw);
  }

  /**
   * Requires the server side, both entities alive and not removed, and a non-spectator server
   * player in the same level who is riding this host and passes RideAttachments.owns.
   */
  public static boolean validRider(LivingEntity host, LivingEntity rider) {
    return !host.m_9236_().f_46443_ && host.m_6084_() && !host.m_213877_()
        && rider instanceof ServerPlayer && rider.m_6084_() && !rider.m_213877_()
        && !rider.m_5833_() && rider.m_9236_() == host.m_9236_()
        && rider.m_20202_() == host && RideAttachments.owns(host, rider);
  }

  public Input accept(LivingEntity host, boolean controlled, ServerPlayer rider,
      int command, float forward, float sideways, float cameraYaw, boolean running) {
    // Passes wall values with wallTicks 0, which allows() treats as no wall, so any valid command
    // gets through that check.
    return accept(host, controlled, rider, command, forward, sideways, cameraYaw, running,
        0, false, 0, 0);
  }

  public Input accept(LivingEntity host, boolean controlled, ServerPlayer rider,
      int command, float forward, float sideways, float cameraYaw, boolean running,
      int wallTicks, boolean wallRecovery, int wallHits, int stock) {
    if (!controlled || !validInput(command, forward, sideways, cameraYaw)
        || !validRider(host, rider)
        || !allows(command, wallTicks, wallRecovery, wallHits, stock)) return null;
    // Command 5 is refused only after a stored punisher deadline has passed, because
    // punisherTicks() returns 200 when no deadline is stored.
    if (command == 5 && RideRules.punisherTicks(host) <= 0) return null;
    inputAge = 0;
    // Axes are clamped to -1..1 and the yaw is wrapped to -180..180. Running is dropped while
    // RideEnvironment.deepWater reports a mob host.
    return new Input(Mth.m_14036_(forward, -1f, 1f), Mth.m_14036_(sideways, -1f, 1f),
        Mth.m_14177_(cameraYaw),
        running && !(host instanceof Mob m && RideEnvironment.deepWater(m)));
  }

  /** Ages the input, clears fall distance for rider and mount, and advances the ride rules. */
  public boolean tick(LivingEntity host) {
    LivingEntity rider = RideAttachments.rider(host);
    if (!validRider(host, rider)) return false;
    // A handled launch transfer ends this tick early, so the input age, Wirebugs and rule tick do
    // not advance on that tick.
    if (RideTransfer.tick(host)) return true;
    long now = host.m_9236_().m_46467_();
    // Comparing with game time stops inputAge from growing twice when tick() is called more than
    // once in the same game tick.
    if (tick != now) {
      tick = now;
      // Stopping at MAX_VALUE keeps the cleared state from wrapping to a negative age.
      if (inputAge < Integer.MAX_VALUE) inputAge++;
    }
    rider.f_19789_ = 0f;
    host.f_19789_ = 0f;
    RideResources.advance(host);
    return RideRules.tick(host);
  }

  /**
   * True when more than the given ticks have passed since the last accepted input; a cleared or
   * never-set input is always expired.
   */
  public boolean inputExpired(int ticks) { return inputAge > ticks; }

  public void clearInput() { inputAge = Integer.MAX_VALUE; }

  public static final int MAX_EVADES = 3;
  public static final int MAX_WALL_HITS = 3;

  public int recharge(LivingEntity host, int stock, int interval) {
    RideResources.advance(host);
    return RideResources.stock(host);
  }

  /**
   * Locked unless a wait has started and age is finite and within [0, duration); for example, age
   * 10 with duration 10 is locked.
   */
  public static boolean wallRecoveryLocked(boolean startWait, double age, double duration) {
    if (!startWait) return true;
    if (!Double.isFinite(age) || !Double.isFinite(duration)) return true;
    if (age < 0 || age >= duration) return true;
    return false;
  }

  /**
   * Command 6 always passes, and so does anything once no wall time is left. During wall time only
   * command 3 passes, and only outside recovery, with fewer than 3 wall hits and at least one
   * Wirebug.
   */
  public static boolean allows(int command, int wallTicks, boolean wallRecovery,
      int wallHits, int stock) {
    return command == 6
        || wallTicks <= 0 || command == 3
        && !wallRecovery && wallHits < MAX_WALL_HITS && stock > 0;
  }

  public static boolean wallFinished(int wallTicks, boolean wallRecovery, int wallHits) {
    return wallTicks <= 0;
  }

  public void reset(LivingEntity host) { RideRules.clear(host); reset(); }

  public void reset() {
    rechargeTick = Long.MIN_VALUE;
    tick = Long.MIN_VALUE;
    inputAge = Integer.MAX_VALUE;
    recharge = 0;
  }
}
