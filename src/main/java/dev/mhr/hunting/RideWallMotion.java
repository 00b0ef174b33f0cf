/*
 * Moves a mount along a wall from cumulative offsets given relative to the heading saved by begin;
 * each advance applies only the change since the previous call. begin must run first so the
 * baseline and heading are current.
 */
package dev.mhr.hunting;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Applies cumulative wall-locomotion offsets to the host, relative to the heading taken at begin. */
public final class RideWallMotion {
  private float heading;
  private Vec3 previous = Vec3.f_82478_;

  public void begin(Mob host) {
    heading = host.m_146908_();
    previous = Vec3.f_82478_;
    RideCollision.beginWall(host);
  }

  public void advance(Mob host, Vec3 cumulativeBlocks, float nativeYawDegrees) {
    Vec3 delta = cumulativeBlocks.m_82546_(previous);
    previous = cumulativeBlocks;
    // Turns the delta into world axes by rotating it by 180 minus heading degrees, and drops its
    // vertical part.
    Vec3 step = delta.m_82524_((float) Math.toRadians(180.0F - heading)).m_82542_(1.0D, 0.0D, 1.0D);
    host.m_6478_(MoverType.SELF, RideEnvironment.movement(host, step.m_82490_(RideCollision.headSafeFraction(host, step))));
    RideAim.face(host, heading + nativeYawDegrees);
    RideCollision.retractHead(host, Vec3.m_82498_(0.0F, heading).m_82490_(-1.0D));
    // Zeroing velocity and f_19789_ leaves each advance's explicit move as the only displacement.
    host.m_20256_(Vec3.f_82478_);
    host.f_19789_ = 0.0F;
  }
}
