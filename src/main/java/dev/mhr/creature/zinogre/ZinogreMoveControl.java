/*
 * Runs the Zinogre's per-tick movement step, in place of the base move control. It first decides
 * whether the creature may move at all, then either hands a large heading change to the host's
 * navigation turn or rotates a few degrees toward the target and applies forward speed.
 */
package dev.mhr.creature.zinogre;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

final class ZinogreMoveControl extends MoveControl {
    private final ZinogreEntity host;

    ZinogreMoveControl(final ZinogreEntity host) {
        super(host);
        this.host = host;
    }

    @Override
    public void m_8126_() {
        // When the host's m_21573_().m_26571_() check holds, the operation is forced to WAIT, so
        // the moving test below fails.
        if (host.m_21573_().m_26571_()) {
            f_24981_ = Operation.WAIT;
        }
        // Movement needs all five conditions: locomotion enabled, an action that is not a stop
        // action, ride state 0, no control lock, and a pending MOVE_TO.
        boolean moving = host.locomotion()
                && !ZinogreLocomotion.stop(host.action()) && host.rideState() == 0
                && !host.controlLocked()
                && f_24981_ == Operation.MOVE_TO;
        if (!moving) {
            host.m_7910_(0.0F);
            host.m_21564_(0.0F);
            host.m_21570_(0.0F);
            return;
        }

        // The operation is reset to WAIT on every move, so the creature keeps moving only if a new
        // target is set before the next tick.
        f_24981_ = Operation.WAIT;
        double deltaX = f_24975_ - host.m_20185_();
        double deltaZ = f_24977_ - host.m_20189_();
        // The 0.04 threshold is a squared horizontal distance, so the host stops within 0.2 blocks
        // of the target, and height is ignored.
        if (deltaX * deltaX + deltaZ * deltaZ < 0.04) {
            host.m_7910_(0.0F);
            host.m_21564_(0.0F);
            return;
        }

        // The target at +Z gives 0 degrees, and a target at -X (deltaX -1, deltaZ 0) gives
        // atan2(1, 0), which is 90 degrees.
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-deltaX, deltaZ));
        // beginNavigationTurn is called only when the action is not a start action and the wrapped
        // heading error is over 65 degrees. For example, facing 0 with a desired 100 qualifies,
        // and if the host accepts, the turn owns this tick.
        if (!ZinogreLocomotion.start(host.action())
                && Math.abs(Mth.m_14177_(
                desiredYaw - host.m_146908_())
        ) > 65.0F
                && host.beginNavigationTurn(desiredYaw, f_24978_)) {
            return;
        }
        // The turn rate is 12 degrees per tick when m_5448_ returns a value and 5 when it is null.
        float maximumTurn = host.m_5448_() == null ? 5.0F : 12.0F;
        host.face(Mth.m_14148_(
                host.m_146908_(), desiredYaw, maximumTurn
        ));
        // The speed is the stored speed modifier times the host's attribute value.
        host.m_7910_((float) (f_24978_
                * host.m_21133_(Attributes.f_22279_)));
        host.m_21564_(1.0F);
        host.m_21570_(0.0F);
    }
}
