/*
 * Drives a Tigrex leap with its own velocity instead of normal movement. start sizes an arc from
 * the target's forward distance and height, less the slide of the leap_land animation, and stores
 * horizontal and vertical speeds. travel then moves the actor once per game tick under gravity and
 * drag until it lands, landed reports that, and stop clears the state. active tells whether the
 * current action is a leap phase.
 */
package dev.mhr.creature.tigrex;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

final class TigrexLeap {
    /**
     * Applied per tick in the same order by start's arc simulation and by travel, so the predicted
     * tick count matches the real flight.
     */
    private static final double GRAVITY = 0.08;
    private static final double VERTICAL_DRAG = 0.98;

    private final TigrexEntity actor;
    private Vec3 horizontal = Vec3.f_82478_;
    private double verticalVelocity;
    private boolean airborne;
    private boolean landed;
    /**
     * Game tick of the last travel step; Long.MIN_VALUE means none yet, and it keeps a second call
     * in one tick from moving the actor again.
     */
    private long lastTravelTick = Long.MIN_VALUE;

    TigrexLeap(TigrexEntity actor) {
        this.actor = actor;
    }

    boolean active() {
        return actor.action() == TigrexEntity.Action.LEAP_TAKEOFF || actor.action() == TigrexEntity.Action.LEAP_AIR;
    }

    void start() {
        Vec3 direction = Vec3.m_82498_(0F, actor.m_146908_());
        LivingEntity target = actor.m_5448_();
        double range = target != null && target.m_6084_()
                ? target.m_20182_().m_82546_(actor.m_20182_()).m_82526_(direction) : 18.0;
        String landing = TigrexBehavior.phase("leap_land").source();
        // Slide is the root motion of the leap_land animation scaled by SCALE; subtracting it
        // makes the flight end short by that amount.
        double slide = TigrexEntity.RIG.rootDelta(landing, 0.0, TigrexEntity.RIG.duration(landing),
                false, actor.mirrored()).length() * TigrexEntity.SCALE;
        // Example: range 20 and slide 5 give 15; results are clamped to 6..24.
        double travel = Mth.m_14008_(range - slide, 6.0, 24.0);
        double height = 4.5;
        // Launch speed for height 4.5 under GRAVITY: sqrt(0.72) ≈ 0.849 plus half a tick of
        // gravity, 0.04, about 0.889.
        double vertical = Math.sqrt(2.0 * GRAVITY * height) + GRAVITY * 0.5;
        double targetHeight = target != null && target.m_6084_()
                ? Mth.m_14008_(target.m_20186_() - actor.m_20186_(), -4.0, 4.0) : 0.0;
        double elevation = 0.0;
        double velocity = vertical;
        int ticks = 0;
        // Simulate the arc to count the ticks until it comes back down to the target's height
        do {
            elevation += velocity;
            velocity = (velocity - GRAVITY) * VERTICAL_DRAG;
            ticks++;
        } while (ticks < 60 && (velocity >= 0.0 || elevation > targetHeight));
        horizontal = direction.m_82490_(travel / Math.max(1, ticks));
        landed = false;
        airborne = false;
        verticalVelocity = vertical;
        actor.m_20334_(horizontal.f_82479_, verticalVelocity, horizontal.f_82481_);
        actor.f_19812_ = true;
    }

    void travel() {
        long tick = actor.m_9236_().m_46467_();
        if (lastTravelTick == tick) return;
        lastTravelTick = tick;
        if (landed) {
            actor.m_20334_(0, 0, 0);
            return;
        }
        double vertical = verticalVelocity;
        actor.m_6478_(MoverType.SELF, new Vec3(horizontal.f_82479_, vertical, horizontal.f_82481_));
        if (actor.f_19862_) horizontal = Vec3.f_82478_;
        if (!actor.m_20096_()) airborne = true;
        // Landing needs m_20096_ while not rising, plus either having been off the ground once or
        // an action age past 2, so the takeoff tick does not count.
        landed = actor.m_20096_() && vertical <= 0.0 && (airborne || actor.actionAge(0F) > 2F);
        // Vertical speed drops to 0 when f_19863_ is set, otherwise it decays by the same rule as
        // start's simulation.
        verticalVelocity = actor.f_19863_ ? 0.0 : (vertical - GRAVITY) * VERTICAL_DRAG;
        actor.m_20334_(horizontal.f_82479_, verticalVelocity, horizontal.f_82481_);
        actor.f_19789_ = 0F;
    }

    boolean landed() {
        return landed;
    }

    void stop() {
        horizontal = Vec3.f_82478_;
        verticalVelocity = 0;
        landed = false;
        airborne = false;
    }
}
