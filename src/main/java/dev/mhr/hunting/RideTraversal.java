/*
 * Moves a mount through two scripted vertical traversals: a ledge jump found by scanning rise
 * heights ahead, and a descent that is either hopped off an edge or entered while already falling.
 * Callers run move each tick to walk the mount, which may start a traversal, then tick to advance
 * it through START, AIR, LOOP and LAND, with phase changes reported through the pose consumer.
 * While a traversal is active, tick keeps calling m_20242_(true) and zeroing velocity, and reset
 * restores the saved m_20242_ value. Failed or blocked attempts set retryAt and a failed origin
 * and direction that hold off repeat tries.
 */
package dev.mhr.hunting;

import dev.mhr.entity.ai.MonsterEnvironment;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ledge jumps and drop descents for ridden mounts. */
public final class RideTraversal {
  /**
   * START waits out the windup, AIR is the rise, LOOP is the airborne hold or fall, and LAND is
   * the recovery after touch-down; falling descents enter LOOP directly.
   */
  public enum Phase { NONE, START, AIR, LOOP, LAND }

  /**
   * smallDrop of zero turns off tryStartDescent and the extra support probe in startDescending.
   */
  public record Policy(float stepHeight, double minimumJump, double smallDrop) {
    public static final Policy DEFAULT = new Policy(3.05F, 3.25D, 3.001D);

    /**
     * minimumJump must exceed stepHeight and be at most 6, the top of the rise scan in ledge;
     * DEFAULT passes with 3.25 > 3.05.
     */
    public Policy {
      if (!Float.isFinite(stepHeight) || !Double.isFinite(minimumJump) || !Double.isFinite(smallDrop)
          || stepHeight < 0 || minimumJump <= stepHeight || minimumJump > 6 || smallDrop < 0)
        throw new IllegalArgumentException("Invalid traversal policy");
    }
  }

  private final Policy policy;
  private Phase phase = Phase.NONE;
  private int age;
  /**
   * Vertical speed added each airborne tick; each tick it becomes (v - 0.08) * 0.98.
   */
  private double velocityY;
  private boolean descending;
  private Vec3 travel = Vec3.f_82478_;
  private boolean previousGravity;
  /**
   * Set on landing during AIR or LOOP; after that the phase only waits to switch to LAND.
   */
  private boolean touchedDown;
  /**
   * Origin of a ledge jump, or null for descents, so a descent never records a failed origin.
   */
  private Vec3 attemptOrigin;
  private Vec3 failedOrigin;
  private Vec3 failedDirection;
  /**
   * Compared with the mount's f_19797_; no jump or hop-down starts before it.
   */
  private int retryAt;

  public RideTraversal() { this(Policy.DEFAULT); }

  public RideTraversal(Policy policy) { this.policy = Objects.requireNonNull(policy); }

  public boolean active() { return phase != Phase.NONE; }

  public Phase phase() { return phase; }

  public boolean descending() { return descending; }

  /**
   * True when the m_6857_ test rejects the box or m_186434_ finds any collision; inverted, it
   * serves as a floor test.
   */
  private static boolean blocked(Mob mount, AABB box) {
    return !mount.m_9236_().m_6857_().m_61935_(box)
        || mount.m_9236_().m_186434_(mount, box.m_82406_(1.0E-3D)).iterator().hasNext();
  }

  /**
   * A rider's box counts too, so a move is refused if any rider would collide.
   */
  private static boolean clearWithRider(Mob mount, Vec3 offset) {
    if (blocked(mount, mount.m_20191_().m_82383_(offset))) return false;
    for (Entity rider : mount.m_20197_())
      if (blocked(mount, rider.m_20191_().m_82383_(offset))) return false;
    return true;
  }

  /**
   * Returns the lowest rise, in 0.25 steps from minimumJump up to 6, whose landing box
   * landingDistance ahead is free with a collision 0.05 below it, whose vertical column up to rise
   * + 0.75 is free, and whose path at that crest height is free every 0.25 out to landingDistance.
   * Returns 0 when none fits or an ordinary step already clears.
   */
  private double ledge(Mob mount, Vec3 movement, Predicate<Vec3> bodyClear, double landingDistance) {
    if (!mount.m_20096_() || movement.m_165925_() < 1.0E-4D) return 0.0D;
    double step = movement.m_165924_();
    // The breast probe is clamped to 0.65..1.3 blocks ahead, so a 0.2 move still probes 0.65.
    Vec3 breast = movement.m_82541_().m_82490_(Math.max(0.65D, Math.min(1.3D, step)));
    if (clearWithRider(mount, breast) && bodyClear.test(breast)) return 0.0D; // ordinary step-up owns it.

    Vec3 landing = movement.m_82541_().m_82490_(landingDistance);
    for (double rise = policy.minimumJump(); rise <= 6.0D; rise += 0.25D) {
      if (!clearWithRider(mount, landing.m_82520_(0, rise, 0)) || !bodyClear.test(landing.m_82520_(0, rise, 0))
          || !blocked(mount, mount.m_20191_().m_82383_(landing.m_82520_(0, rise - 0.05D, 0)))) continue;
      boolean lane = true;
      for (double y = 0.25D; y <= rise + 0.75D; y += 0.25D)
        if (!clearWithRider(mount, new Vec3(0.0D, y, 0.0D)) || !bodyClear.test(new Vec3(0.0D, y, 0.0D))) {
          lane = false;
          break;
        }
      for (double d = 0.25D; lane && d <= landingDistance; d += 0.25D) {
        Vec3 crest = movement.m_82541_().m_82490_(d).m_82520_(0, rise + 0.75D, 0);
        if (!clearWithRider(mount, crest) || !bodyClear.test(crest)) lane = false;
      }
      if (lane) return rise;
    }
    return 0.0D;
  }

  public void move(Mob mount, Vec3 movement, Consumer<Phase> pose) {
    moveInternal(mount, movement, pose, selected -> true, 0.65D, false);
  }

  public void move(Mob mount, Vec3 movement, Consumer<Phase> pose, Predicate<Vec3> bodyClear,
                   double landingDistance) {
    moveInternal(mount, movement, pose, bodyClear, landingDistance, true);
  }

  /**
   * With considerJump false, only a fixed -0.05 push is applied and no descent starts, though
   * tryStart can still run when progress stalls.
   */
  private void moveInternal(Mob mount, Vec3 movement, Consumer<Phase> pose, Predicate<Vec3> bodyClear,
                            double landingDistance, boolean considerJump) {
    if (considerJump && tryStartDescent(mount, movement, pose, bodyClear)) return;
    Vec3 before = mount.m_20182_();
    float saved = mount.m_274421_();
    try {
      float step = policy.stepHeight();
      // Caps the step just below the lowest obstruction over any rider's moved box; a first
      // collision at y = 1.0 gives a step of 0.75.
      for (Entity rider : mount.m_20197_())
        for (float y = 0.25F; y <= step + 0.25F; y += 0.25F)
          if (blocked(mount, rider.m_20191_().m_82369_(movement).m_82386_(0.0D, y, 0.0D))) {
            step = Math.min(step, y - 0.25F);
            break;
          }
      mount.m_274367_(step);
      // Downward part: -0.05 in the simple path or when m_20068_ is set, -0.08 when m_20096_ is
      // set, otherwise the last vertical speed with gravity and drag, floored at -3.92.
      double vertical = !considerJump || mount.m_20068_() ? -0.05D
          : (mount.m_20096_() ? -0.08D : Math.max(-3.92D, (mount.m_20184_().f_82480_ - 0.08D) * 0.98D));
      mount.m_6478_(MoverType.SELF, movement.m_82520_(0.0D, vertical, 0.0D));
      if (considerJump) mount.m_20334_(0.0D, mount.f_19863_ ? 0.0D : vertical, 0.0D);
    } finally { mount.m_274367_(saved); }
    mount.m_20334_(0.0D, mount.m_20184_().f_82480_, 0.0D);
    // When the 0.08-deep probe finds support under a mount that is not moving up, calls
    // m_6853_(true) and zeroes velocity before the descent check below.
    if (considerJump && !mount.m_20096_()
      && mount.m_20184_().f_82480_ <= 0.0D && supported(mount)) {
      mount.m_6853_(true);
      mount.m_20256_(Vec3.f_82478_);
    }
    // A falling descent starts only when sinking faster than 0.12 per tick, outside deep water and
    // with m_20077_ false.
    if (considerJump && !mount.m_20096_() && (!mount.m_20072_()
      || MonsterEnvironment.shallowWater(mount.m_9236_(), mount.m_20183_()))
      && !mount.m_20077_() && mount.m_20184_().f_82480_ < -0.12D
        && startDescending(mount, movement, pose)) return;
    // A ledge jump is tried only when the mount covered less than 80% of the requested horizontal
    // distance, for example under 0.4 of a requested 0.5.
    if (movement.m_165925_() < 1.0E-4D
      || mount.m_20182_().m_82546_(before).m_165924_() >= movement.m_165924_() * 0.8D) return;
    tryStart(mount, movement, pose, bodyClear, landingDistance);
  }

  /** Starts a falling descent when the mount is airborne without support below. */
  public boolean startDescending(Mob mount, Vec3 movement, Consumer<Phase> pose) {
    // Short falls stay plain gravity: support within smallDrop + 0.1 below the feet (3.101 by
    // default) refuses the descent.
    if (active() || mount.m_20096_() || mount.m_20068_() || mount.m_20184_().f_82480_ >= 0.0D
        || supported(mount) || policy.smallDrop() > 0.0D && supportWithin(mount, policy.smallDrop() + 0.1D)) return false;
    descending = true;
    previousGravity = mount.m_20068_();
    velocityY = Math.max(-3.92D, mount.m_20184_().f_82480_);
    travel = movement.m_82542_(1.0D, 0.0D, 1.0D);
    attemptOrigin = null;
    change(Phase.LOOP, pose);
    mount.m_20242_(true);
    mount.m_20256_(Vec3.f_82478_);
    return true;
  }

  /**
   * Probes a slab inset 0.02 on each side, from distance below the feet to 0.001 above them.
   */
  private static boolean supportWithin(Mob mount, double distance) {
    AABB bounds = mount.m_20191_();
    AABB sole = new AABB(bounds.f_82288_ + 0.02D, bounds.f_82289_ - distance, bounds.f_82290_ + 0.02D,
        bounds.f_82291_ - 0.02D, bounds.f_82289_ + 0.001D, bounds.f_82293_ - 0.02D);
    return mount.m_9236_().m_186434_(mount, sole).iterator().hasNext();
  }

  /** Starts a hop down when the drop ahead is deeper than the small-drop limit. */
  public boolean tryStartDescent(Mob mount, Vec3 movement, Consumer<Phase> pose,
                                 Predicate<Vec3> bodyClear) {
    if (policy.smallDrop() <= 0.0D || active() || !mount.m_20096_() || mount.m_20068_() || (mount.m_20072_()
      && !MonsterEnvironment.shallowWater(mount.m_9236_(), mount.m_20183_()))
      || mount.m_20077_() || movement.m_165925_() < 1.0E-4D || mount.f_19797_ < retryAt) return false;
    Vec3 direction = movement.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
    // Probe straight down just past the front edge of the footprint.
    Vec3 ledge = mount.m_20182_().m_82549_(direction.m_82490_(mount.m_20205_() * 0.5D + 0.65D));
    // Fluids count as hits, so a drop into water is measured to its surface; nothing within 16
    // blocks refuses the hop.
    BlockHitResult drop = mount.m_9236_().m_45547_(new ClipContext(ledge.m_82520_(0, 0.1D, 0), ledge.m_82520_(0, -16, 0),
      ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mount));
    if (drop.m_6662_() != HitResult.Type.BLOCK || mount.m_20186_() - drop.m_82450_().f_82480_ <= policy.smallDrop()
      || !clearWithRider(mount, direction.m_82490_(0.65D).m_82520_(0, 0.5D, 0))
      || !bodyClear.test(direction.m_82490_(0.65D).m_82520_(0, 0.5D, 0))) return false;
    descending = true;
    previousGravity = mount.m_20068_();
    // Speed is clamped to 0.3..0.62; for width 2 at speed 0.5 the launch below is 2.8 / 0.5 * 0.04
    // + 0.04 = 0.264.
    travel = direction.m_82490_(Math.min(0.62D, Math.max(0.3D, movement.m_165924_())));
    // Launch speed scales with body width over forward speed, clamped to a fixed range.
    velocityY = Math.min(0.65D, Math.max(0.24D, (mount.m_20205_() + 0.8D) / travel.m_165924_() * 0.04D + 0.04D));
    attemptOrigin = null;
    change(Phase.START, pose);
    mount.m_20242_(true);
    mount.m_20256_(Vec3.f_82478_);
    return true;
  }

  private static boolean supported(Mob mount) {
    AABB bounds = mount.m_20191_();
    AABB sole = new AABB(bounds.f_82288_ + 0.02D, bounds.f_82289_ - 0.08D, bounds.f_82290_ + 0.02D,
        bounds.f_82291_ - 0.02D, bounds.f_82289_ + 0.001D, bounds.f_82293_ - 0.02D);
    return mount.m_9236_().m_186434_(mount, sole).iterator().hasNext();
  }

  public boolean tryStart(Mob mount, Vec3 movement, Consumer<Phase> pose) {
    return tryStart(mount, movement, pose, offset -> true, 0.65D);
  }

  public boolean tryStart(Mob mount, Vec3 movement, Consumer<Phase> pose,
                          Predicate<Vec3> bodyClear, double landingDistance) {
    if (active() || !mount.m_20096_()) return false;
    Vec3 direction = movement.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
    if (mount.f_19797_ < retryAt) return false;
    // Skips attempts within 2 blocks of the last failed origin while heading roughly the same way
    // (dot above 0.85).
    if (failedOrigin != null && mount.m_20182_().m_82557_(failedOrigin) < 4.0D
        && direction.m_82526_(failedDirection) > 0.85D) return false;
    // Checked only after the cheaper refusals, so a bad landingDistance throws only when a search
    // would run.
    if (!Double.isFinite(landingDistance) || landingDistance < 0.65D || landingDistance > 16.0D)
      throw new IllegalArgumentException("Invalid landing probe");
    double rise = ledge(mount, movement, bodyClear, landingDistance);
    if (rise == 0.0D) {
      // Back off for a while when even the short step ahead is blocked.
      Vec3 actualStep = direction.m_82490_(Math.min(0.38D, movement.m_165924_()));
      // If even a step capped at 0.38 is blocked, waits 15 ticks before searching again.
      if (!clearWithRider(mount, actualStep) || !bodyClear.test(actualStep)) retryAt = mount.f_19797_ + 15;
      return false;
    }
    descending = false;
    // From v squared = 2 * 0.08 * h, the launch reaches rise + 0.85 ignoring drag; rise 3.25 gives
    // sqrt(0.656), about 0.81.
    velocityY = Math.sqrt(0.16D * (rise + 0.85D));
    // Spreads landingDistance over roughly velocityY / 0.08 rising ticks with 10% margin, clamped
    // to 0.38..0.8: distance 2 at 0.81 gives about 0.22, raised to 0.38.
    double speed = landingDistance > 0.65D
        ? Math.min(0.8D, Math.max(0.38D, landingDistance / (velocityY / 0.08D) * 1.1D))
        : Math.min(0.38D, movement.m_165924_());
    travel = movement.m_82541_().m_82490_(speed);
    previousGravity = mount.m_20068_();
    attemptOrigin = mount.m_20182_();
    change(Phase.START, pose);
    mount.m_20242_(true);
    mount.m_20256_(Vec3.f_82478_);
    return true;
  }

  /** Advances an active traversal; returns false when none is active. */
  public boolean tick(Mob mount, int windup, int rising, int landing, Consumer<Phase> pose) {
    if (!active()) return false;
    mount.m_20242_(true);
    mount.m_20256_(Vec3.f_82478_);
    if (phase == Phase.START) {
      if (++age > windup) { change(Phase.AIR, pose); mount.m_6853_(false); }
    } else if (phase == Phase.AIR || phase == Phase.LOOP) {
      ++age;
      // After touch-down, AIR stays put until age passes rising, then switches to LAND.
      if (touchedDown) {
        if (phase == Phase.LOOP || age > rising) change(Phase.LAND, pose);
        mount.m_20242_(true);
        mount.m_20256_(Vec3.f_82478_);
        return true;
      }
      double oldY = mount.m_20186_();
      float oldStep = mount.m_274421_();
      try {
        // Step-up is off in flight when descents are enabled, so the arc cannot climb blocks
        // mid-air.
        if (policy.smallDrop() > 0.0D) mount.m_274367_(0.0F);
        mount.m_6478_(MoverType.SELF, travel.m_82520_(0.0D, velocityY, 0.0D));
      } finally { mount.m_274367_(oldStep); }
      boolean falling = velocityY <= 0.0D;
      // An upward move cut short by over 0.001 ends the climb, so the fall starts from zero speed.
      if (velocityY > 0.0D && mount.m_20186_() - oldY < velocityY - 0.001D) velocityY = 0.0D;
      velocityY = (velocityY - 0.08D) * 0.98D;
      if (falling && mount.m_20096_()) {
        // Counts as failed when landing over half a block below origin height plus minimumJump and
        // under 2 blocks out horizontally.
        if (attemptOrigin != null && mount.m_20186_() < attemptOrigin.f_82480_ + policy.minimumJump() - 0.5D
            && mount.m_20182_().m_82546_(attemptOrigin).m_165924_() < 2.0D) {
          failedOrigin = attemptOrigin;
          failedDirection = travel.m_82541_();
        }
        // Any landing blocks new attempts for 30 ticks.
        retryAt = mount.f_19797_ + 30;
        touchedDown = true;
        if (phase == Phase.LOOP || age > rising) change(Phase.LAND, pose);
      } else if (phase == Phase.AIR && age > rising) {
        change(Phase.LOOP, pose);
      } else if ((mount.m_20072_() && !MonsterEnvironment.shallowWater(mount.m_9236_(), mount.m_20183_()))
          || mount.m_20077_() || age > 100) {
        // Deep water, m_20077_ or more than 100 airborne ticks abort the traversal, record the
        // attempt as failed and report NONE.
        failedOrigin = attemptOrigin;
        failedDirection = travel.m_82541_();
        retryAt = mount.f_19797_ + 30;
        reset(mount);
        pose.accept(Phase.NONE);
        return true;
      }
    } else {
      if (++age > landing) { reset(mount); pose.accept(Phase.NONE); return true; }
    }
    mount.m_20242_(true);
    mount.m_20256_(Vec3.f_82478_);
    return true;
  }

  /**
   * Every change resets age; only START clears touchedDown.
   */
  private void change(Phase next, Consumer<Phase> pose) {
    phase = next; age = 0; if (next == Phase.START) touchedDown = false; pose.accept(next);
  }

  public void reset(Mob mount) {
    if (active()) {
      mount.m_20242_(previousGravity);
      // Only downward speed carries over, none when grounded with descents enabled; failedOrigin
      // and retryAt survive the reset.
      mount.m_20334_(0.0D,
          policy.smallDrop() > 0.0D && mount.m_20096_() ? 0.0D : Math.min(0.0D, velocityY), 0.0D);
    }
    phase = Phase.NONE; age = 0; travel = Vec3.f_82478_; velocityY = 0; descending = false; touchedDown = false;
  }
}
