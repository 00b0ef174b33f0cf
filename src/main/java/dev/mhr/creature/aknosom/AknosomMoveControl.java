/*
 * Turns the navigator's move target into walking each tick. Speed and inputs are zeroed unless the
 * creature may move; otherwise it turns toward the target and sets a forward speed scaled by the
 * f_22279_ attribute and two visual factors. Sharp turns outside a calm walk are handed to the
 * entity's beginNavigationTurn instead of being steered here.
 */
package dev.mhr.creature.aknosom;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Moves only while the current action allows locomotion or during a calm walk; otherwise holds still. */
final class AknosomMoveControl extends MoveControl {
    private final AknosomEntity e;
    AknosomMoveControl(AknosomEntity e) { super(e); this.e = e; }

    @Override public void m_8126_() {
        // A finished path downgrades the request to WAIT, so the MOVE_TO check below halts
        // movement.
        if (e.m_21573_().m_26571_()) f_24981_ = Operation.WAIT;
        boolean calmWalking = e.m_5448_() == null && (e.action().equals("walk")
                || e.action().equals("walk_start"));
        if ((!e.locomotion() && !calmWalking) || e.rideState() != 0 || !e.m_6084_()
                || e.hudCaptured()) {
            e.m_7910_(0);
            e.m_21564_(0);
            e.m_21570_(0);
            return;
        }
        if (f_24981_ != Operation.MOVE_TO) {
            e.m_7910_(0);
            e.m_21564_(0);
            e.m_21570_(0);
            return;
        }
        // The MOVE_TO request is consumed here, so movement stops next tick unless a new target is
        // set.
        f_24981_ = Operation.WAIT;
        double dx = f_24975_ - e.m_20185_(), dz = f_24977_ - e.m_20189_();
        // Closer than 0.2 blocks (0.04 squared) counts as arrived.
        if (dx * dx + dz * dz < 0.04) {
            e.m_7910_(0);
            e.m_21564_(0);
            return;
        }
        float goal = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float yawError = Mth.m_14177_(goal - e.m_146908_());
        if (!calmWalking && Math.abs(yawError) > 28.0F
                && e.beginNavigationTurn(goal, f_24978_)) {
            e.m_7910_(0);
            e.m_21564_(0);
            return;
        }
        e.face(Mth.m_14148_(e.m_146908_(), goal,
                e.m_5448_() == null ? 3.0F : 7.0F));
        // walk_start ramps speed over 12 ticks: age 6 gives 0.5, and ages below 1.2 clamp to 0.10.
        float accelerationVisual = e.action().equals("walk_start")
                ? Mth.m_14036_(e.actionAge(0) / 12.0F, 0.10F, 1.0F) : 1.0F;
        // A calm walk slows with the cosine of the heading error: 60 degrees gives 0.5, and 90 or
        // more gives 0.
        float calmTurn = calmWalking ? Mth.m_14036_(
                (float) Math.cos(Math.toRadians(yawError)), 0.0F, 1.0F) : 1.0F;
        e.m_7910_((float) (f_24978_ * e.m_21133_(Attributes.f_22279_))
                * accelerationVisual * calmTurn);
        e.m_21564_(1.0F);
        e.m_21570_(0.0F);
    }
}
