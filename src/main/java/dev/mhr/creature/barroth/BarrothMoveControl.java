/*
 * Moves Barroth over the ground each tick. It zeroes speed, forward and strafe input whenever the
 * creature cannot walk or has no pending move. Otherwise it hands large heading changes to a turn
 * action, and walks while turning gradually toward the target.
 */
package dev.mhr.creature.barroth;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Ground movement that turns toward the wanted position before walking. */
final class BarrothMoveControl extends MoveControl {
    private final BarrothEntity entity;

    BarrothMoveControl(BarrothEntity entity) {
        super(entity);
        this.entity = entity;
    }

    @Override
    public void m_8126_() {
        if (entity.m_21573_().m_26571_()) {
            f_24981_ = Operation.WAIT;
        }
        // Stops the creature when locomotion is off, it is ridden, m_6084_() is false or
        // hudCaptured() is true.
        if (!(entity.locomotion() && entity.rideState() == 0 && entity.m_6084_() && !entity.hudCaptured())) {
            entity.m_7910_(0F);
            entity.m_21564_(0F);
            entity.m_21570_(0F);
            return;
        }
        if (f_24981_ != Operation.MOVE_TO) {
            entity.m_7910_(0F);
            entity.m_21564_(0F);
            entity.m_21570_(0F);
            return;
        }

        // Each move request is used once, so a new MOVE_TO is needed every tick to keep walking.
        f_24981_ = Operation.WAIT;
        double dx = f_24975_ - entity.m_20185_();
        double dz = f_24977_ - entity.m_20189_();
        // Stops within 0.2 blocks horizontally; the squared distance is compared to 0.04.
        if (dx * dx + dz * dz < 0.04D) {
            entity.m_7910_(0F);
            entity.m_21564_(0F);
            return;
        }

        float desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float heading = entity.m_146908_();
        float delta = Mth.m_14177_(desired - heading);
        // Large heading changes play a turn action instead of walking.
        if (Math.abs(delta) > 28F && entity.beginNavigationTurn(desired, f_24978_)) {
            entity.m_7910_(0F);
            entity.m_21564_(0F);
            return;
        }
        // Turn rate is 7 degrees per tick with a m_5448_() target and 3 without one, so a 20
        // degree gap closes in 3 ticks or 7 ticks.
        float turn = entity.m_5448_() == null ? 3F : 7F;
        entity.face(Mth.m_14148_(heading, desired, turn));
        entity.m_7910_((float) (f_24978_ * entity.m_21133_(Attributes.f_22279_)));
        entity.m_21564_(1F);
        entity.m_21570_(0F);
    }
}
