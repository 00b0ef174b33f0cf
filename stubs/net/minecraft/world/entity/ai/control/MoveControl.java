// Stand-in for the host's net.minecraft.world.entity.ai.control.MoveControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    private final Mob mob;
    protected double f_24975_;
    private double wantedY;
    protected double f_24977_;
    protected double f_24978_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        wantedY = y;
        f_24977_ = z;
        f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    /**
     * STRAFE falls to the stop branch here, whereas the game's control strafes, and a jump is
     * started with m_6862_ instead of through the mob's jump control.
     */
    public void m_8126_() {
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - mob.m_20185_();
            double dz = f_24977_ - mob.m_20189_();
            double dy = wantedY - mob.m_20186_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.m_21564_(0.0F);
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mob.m_146922_(m_24991_(mob.m_146908_(), yaw, 90.0F));
            mob.m_7910_((float) (f_24978_ * mob.m_21133_(Attributes.f_22279_)));
            mob.m_21564_(mob.m_6113_());
            if (dy > mob.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, mob.m_20205_())) {
                mob.m_6862_(true);
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            mob.m_7910_((float) (f_24978_ * mob.m_21133_(Attributes.f_22279_)));
            if (mob.m_20096_()) f_24981_ = Operation.WAIT;
        } else {
            mob.m_21564_(0.0F);
        }
    }

    /** A turn toward the wanted yaw by at most max degrees, which a mob's own control may cap further. */
    protected float m_24991_(float from, float to, float max) {
        return Mth.m_14148_(from, to, max);
    }

    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
