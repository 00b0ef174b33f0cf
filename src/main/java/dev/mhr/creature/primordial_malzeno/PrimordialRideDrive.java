/*
 * Turns buffered rider input into a heading and velocity for each step of riding. RideSteering
 * holds the input: accept feeds it and tick advances it. step then eases turnRate and velocity
 * toward the input's intent, and both persist between calls. reset clears the input and both
 * values.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.hunting.RideSteering;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class PrimordialRideDrive {
    private final RideSteering input = new RideSteering(5, 0f, 0f);
    private float turnRate;
    private double velocity;

    boolean accept(float forward, float side, float yaw, boolean move) {
        return input.accept(forward, side, yaw, move);
    }

    void tick() {
        input.tick();
    }

    RideSteering.Step step(float bodyYaw, double speed) {
        if (!input.moving()) {
            turnRate = 0;
            velocity = 0;
            return new RideSteering.Step(bodyYaw, 0, Vec3.f_82478_);
        }
        Vec3 intent = input.intent();
        float desired = (float) Math.toDegrees(Math.atan2(-intent.f_82479_, intent.f_82481_));
        float difference = Mth.m_14177_(desired - bodyYaw);
        float wanted = Mth.m_14036_(difference * 0.30f, -9f, 9f);
        turnRate = Mth.m_14121_(turnRate, wanted, 2.25f);
        if (Math.abs(turnRate) > Math.abs(difference)) turnRate = difference;
        float yaw = bodyYaw + turnRate;
        // Speed scales with how closely the heading already matches. The factor is 1.0 at a
        // difference of 0, 0.85 at 90 and 0.7 at 180. velocity then moves toward target by at most
        // speed*0.25 per call.
        double target = speed * intent.m_82553_() * (0.7 + 0.3 * (1 + Math.cos(Math.toRadians(difference))) * 0.5);
        velocity = velocity < target ? Math.min(target, velocity + speed * 0.25)
                : Math.max(target, velocity - speed * 0.25);
        return new RideSteering.Step(yaw, turnRate / 9f, Vec3.m_82498_(0, yaw).m_82490_(velocity));
    }

    void reset(float yaw) {
        input.reset(yaw);
        turnRate = 0;
        velocity = 0;
    }
}
