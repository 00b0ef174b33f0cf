package dev.mhr.creature.arzuros;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

final class ArzurosMoveControl extends MoveControl {
    private final ArzurosEntity creature;

    ArzurosMoveControl(ArzurosEntity creature) {
        super(creature);
        this.creature = creature;
    }

    @Override
    public void m_8126_() {
        // Any blocking state drops the move request and zeroes all inputs, so a stale target
        // cannot keep the body moving.
        if (!creature.locomotion() || creature.controlLocked() || creature.rideState() != 0
                || creature.seekingShore() || creature.m_21573_().m_26571_()
                || f_24981_ != MoveControl.Operation.MOVE_TO) {
            f_24981_ = MoveControl.Operation.WAIT;
            creature.m_7910_(0);
            creature.m_21564_(0);
            creature.m_21570_(0);
            return;
        }
        // Resetting to WAIT means a MOVE_TO drives exactly one tick unless it is requested again.
        f_24981_ = MoveControl.Operation.WAIT;
        double dx = f_24975_ - creature.m_20185_();
        double dz = f_24977_ - creature.m_20189_();
        // 0.04 is 0.2 blocks squared; closer than that counts as arrived.
        if (dx * dx + dz * dz < 0.04) {
            creature.m_7910_(0);
            creature.m_21564_(0);
            return;
        }

        // An upright Arzuros first drops back to four legs before travelling.
        if (creature.action().equals("upright_idle")) {
            creature.behavior.lowerForTravel(f_24978_);
            creature.m_7910_(0);
            creature.m_21564_(0);
            return;
        }
        float desiredYaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
        float diff = Mth.m_14177_(desiredYaw - creature.m_146908_());
        boolean ambient = !creature.validAttackTarget(creature.m_5448_());
        // Turn thresholds in degrees: 30 when idle with no valid target, 75 while moving with
        // none, 100 in combat.
        float pivotLimit = ambient ? (creature.action().equals("idle") ? 30 : 75) : 100.0F;
        // Large turns play a turn action; small steering keeps the current
        // movement clip running.
        if (Math.abs(diff) > pivotLimit && creature.behavior.turn(desiredYaw, f_24978_)) {
            creature.m_7910_(0);
            creature.m_21564_(0);
            return;
        }
        // Steers at most 3 degrees per tick without a target and 7 with one.
        creature.face(Mth.m_14148_(creature.m_146908_(), desiredYaw, creature.m_5448_() == null ? 3.0F : 7.0F));
        // Slow down while facing away from the target so the body does not slide sideways.
        double align = Mth.m_14008_(Math.cos(Math.toRadians(diff)), 0.15, 1.0);

        // On the ground, derive the speed from the run clip's root motion and
        // undo the block-friction scaling so the root speed stays matched.
        if (!ambient && creature.m_20096_() && !creature.m_20069_()) {
            ArzurosAssets.Action run = ArzurosAssets.get("run");
            double authoredSpeed = run.clip().rootDelta(0, run.ticks()).length()
                    * ArzurosAssets.MODEL_TO_BLOCKS / run.ticks();
            // At a speed modifier of 1.4 and an attribute of 0.23 × WORLD_SCALE, the authored run
            // speed is used unchanged.
            double zombieScaledBody = authoredSpeed * (f_24978_ / 1.4
                    * creature.m_21133_(Attributes.f_22279_)
                    / (0.23 * ArzurosAssets.WORLD_SCALE));
            creature.m_7910_(groundInputSpeed(zombieScaledBody * align, creature.travelFriction()));
            creature.m_21564_(1);
        } else {
            creature.m_7910_((float)(f_24978_ * creature.m_21133_(Attributes.f_22279_) * align));
        }
        creature.m_21570_(0);
    }

    // Converts a desired per-tick ground speed into movement input for the given block friction.
    static float groundInputSpeed(double measuredSpeed, float blockFriction) {
        // At friction 0.6 the factor is 0.216 × 0.454 / 0.21168, about 0.463, so the input is
        // 0.463 times the desired speed.
        return (float)(measuredSpeed * (1.0 - blockFriction * 0.91)
                * blockFriction * blockFriction * blockFriction / 0.2116800196);
    }
}
