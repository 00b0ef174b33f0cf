/*
 * Turns the last camera-relative stick input into a yaw and a movement vector for the mount.
 * accept() stores clamped input and tick() times it out after the set number of ticks. step()
 * turns the current yaw toward the input direction at a capped rate and scales speed by how
 * closely the mount already faces that direction.
 */
package dev.mhr.hunting;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Camera-relative input converted to mount motion. */
public final class RideSteering {
  public record Step(float yaw, float steering, Vec3 movement) {}

  private final int timeout;
  private final float idleTurn;
  private final float movingTurn;
  private float forward;
  private float sideways;
  private float cameraYaw;
  private boolean running;
  private int age;

  public RideSteering(int timeoutTicks, float idleTurn, float movingTurn) {
    // The timeout is at least one tick, and age starts past it so step() gives no motion before
    // the first accept().
    timeout = Math.max(1, timeoutTicks);
    this.idleTurn = idleTurn;
    this.movingTurn = movingTurn;
    age = timeout + 1;
  }

  public boolean accept(float nextForward, float nextSideways, float yaw, boolean run) {
    if (!Float.isFinite(nextForward) || !Float.isFinite(nextSideways) || !Float.isFinite(yaw)) return false;
    forward = Mth.m_14036_(nextForward, -1f, 1f);
    sideways = Mth.m_14036_(nextSideways, -1f, 1f);
    float n = Mth.m_14116_(forward * forward + sideways * sideways);
    // Keeps diagonal input at unit length or less: forward 1 with sideways 1 becomes about 0.707
    // each.
    if (n > 1f) { forward /= n; sideways /= n; }
    cameraYaw = Mth.m_14177_(yaw);
    running = run;
    age = 0;
    return true;
  }

  public void tick() {
    if (age <= timeout) age++;
    // With a timeout of 5, the sixth tick after an accept zeroes the input.
    if (age > timeout) { forward = sideways = 0f; running = false; }
  }

  public Step step(float currentYaw, double baseSpeed) {
    if (age > timeout) return new Step(currentYaw, 0f, Vec3.f_82478_);
    Vec3 intent = intent();
    boolean wantsMove = running && intent.m_82556_() > 0.001;
    // Forward 1, sideways 0 and camera yaw 0 give a target yaw of 0. From a current yaw of 90 with
    // movingTurn 15, nextYaw is 75, steering is -1 and the turn error is 75 degrees, so speed is
    // scaled by cos 75, about 0.26.
    float targetYaw = wantsMove
        ? (float) Math.toDegrees(Math.atan2(-intent.f_82479_, intent.f_82481_))
        : currentYaw;
    float turnRate = wantsMove ? movingTurn : idleTurn;
    float nextYaw = Mth.m_14148_(currentYaw, targetYaw, turnRate);
    float steering = Mth.m_14177_(nextYaw - currentYaw) / turnRate;
    float turnError = Math.abs(Mth.m_14177_(targetYaw - nextYaw));
    // A mount facing more than 90 degrees away gets no forward motion and only turns.
    double forwardFactor = wantsMove ? Math.max(0D, Math.cos(Math.toRadians(turnError))) : 0D;
    Vec3 movement = wantsMove
        ? Vec3.m_82498_(0f, nextYaw).m_82490_(baseSpeed * forwardFactor * intent.m_82553_())
        : Vec3.f_82478_;
    return new Step(nextYaw, steering, movement);
  }

  /**
   * Rotates the stick vector by the camera yaw in radians so that it points in world space.
   */
  public Vec3 intent() { return new Vec3(sideways, 0D, forward).m_82524_(-cameraYaw * 0.017453292F); }
  public float forward() { return forward; }
  public float sideways() { return sideways; }
  public float yaw() { return cameraYaw; }
  public boolean moving() { return running && intent().m_82556_() > 0.001; }

  public void reset(float currentYaw) {
    sideways = forward = 0f;
    running = false;
    cameraYaw = currentYaw;
    age = timeout + 1;
  }
}
