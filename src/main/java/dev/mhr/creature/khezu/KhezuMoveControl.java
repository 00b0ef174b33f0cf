/*
 * Steers the creature toward the move target each tick, zeroing forward, strafe and speed whenever
 * the host is busy, dead, or not in MOVE_TO. Large bearing errors are handed to the entity's
 * navigation turn, and small ones are closed by stepping the yaw while walking.
 */
package dev.mhr.creature.khezu;

import dev.mhr.entity.KhezuEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

public final class KhezuMoveControl extends MoveControl {
  private final KhezuEntity host;

  public KhezuMoveControl(KhezuEntity host) {
    super(host);
    this.host = host;
  }

  @Override
  public void m_8126_() {
    if (!host.isFree() || host.attachment() != 0
        || host.hunt.blocksAi() || host.demoActive() || !host.m_6084_()
        || f_24981_ != Operation.MOVE_TO) {
      stop();
      return;
    }
    // Setting WAIT consumes the request, so movement continues only while something keeps setting
    // MOVE_TO.
    f_24981_ = Operation.WAIT;
    double dx = f_24975_ - host.m_20185_();
    double dz = f_24977_ - host.m_20189_();
    // A horizontal distance under 0.2 blocks (0.04 squared) counts as arrived.
    if (dx * dx + dz * dz < 0.04) {
      stop();
      return;
    }
    // Large bearing changes are handed to the entity's navigation turn.
    float desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
    // If beginNavigationTurn refuses, the method falls through to facing the target step by step.
    if (Math.abs(Mth.m_14177_(desired - host.m_146908_())) > 28f
        && host.beginNavigationTurn(desired, f_24978_)) {
      stop();
      return;
    }
    // The yaw step depends on whether m_5448_ returns null.
    float tolerance = host.m_5448_() == null ? 2f : 7f;
    if (!host.faceSafely(Mth.m_14148_(host.m_146908_(), desired, tolerance))) {
      stop();
      return;
    }
    host.m_7910_((float) (f_24978_ * host.m_21133_(Attributes.f_22279_)));
    host.m_21564_(1f);
    host.m_21570_(0f);
  }

  private void stop() {
    host.m_7910_(0f);
    host.m_21564_(0f);
    host.m_21570_(0f);
  }
}
