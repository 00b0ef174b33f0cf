/*
 * Gates caller-supplied natural behaviour. ready() is evaluated for start, continue and every
 * tick, and it clears a target that fails MonsterDecisionRuntime.targetable or the caller's
 * validTarget. When ready, each tick runs tickAction; otherwise the tick only halts navigation if
 * stopNavigation allows it. Stopping halts navigation under the same condition and then always
 * runs stopAction. The goal claims the MOVE and LOOK flags.
 */
package dev.mhr.entity.ai;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Goal that runs a monster's natural actions while enabled and either active or holding a valid target. */
public final class MonsterNaturalAiGoal extends Goal {
    private final Mob host;
    private final BooleanSupplier enabled;
    private final BooleanSupplier active;
    private final BooleanSupplier stopNavigation;
    private final Supplier<? extends LivingEntity> target;
    private final Predicate<LivingEntity> validTarget;
    private final Runnable clearTarget;
    private final Runnable tickAction;
    private final Runnable stopAction;

    public MonsterNaturalAiGoal(Mob host, BooleanSupplier enabled, BooleanSupplier active,
                                Supplier<? extends LivingEntity> target,
                                Predicate<LivingEntity> validTarget, Runnable clearTarget,
                                Runnable tickAction, Runnable stopAction) {
        // Without that argument, stopNavigation always answers true.
        this(host, enabled, active, target, validTarget, clearTarget, tickAction, stopAction, () -> true);
    }

    public MonsterNaturalAiGoal(Mob host, BooleanSupplier enabled, BooleanSupplier active,
                                Supplier<? extends LivingEntity> target,
                                Predicate<LivingEntity> validTarget, Runnable clearTarget,
                                Runnable tickAction, Runnable stopAction, BooleanSupplier stopNavigation) {
        this.host = Objects.requireNonNull(host);
        this.enabled = Objects.requireNonNull(enabled);
        this.active = Objects.requireNonNull(active);
        this.target = Objects.requireNonNull(target);
        this.validTarget = Objects.requireNonNull(validTarget);
        this.clearTarget = Objects.requireNonNull(clearTarget);
        this.tickAction = Objects.requireNonNull(tickAction);
        this.stopAction = Objects.requireNonNull(stopAction);
        this.stopNavigation = Objects.requireNonNull(stopNavigation);
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean ready() {
        // When m_21525_ is true, m_6084_ is false or enabled says no, the target is not examined
        // at all.
        if (host.m_21525_() || !host.m_6084_() || !enabled.getAsBoolean()) return false;
        LivingEntity value = target.get();
        boolean live = MonsterDecisionRuntime.targetable(host, value) && validTarget.test(value);
        // A null target is simply not live. Only a present target that fails a check triggers
        // clearTarget, and this can happen on the start, continue or tick checks.
        if (value != null && !live) clearTarget.run();
        // active keeps the goal running with no target at all.
        return active.getAsBoolean() || live;
    }

    @Override
    public boolean m_8036_() {
        return ready();
    }

    @Override
    public boolean m_8045_() {
        return ready();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // The tick rechecks, so a goal that stops qualifying after the continue check does nothing
        // but optionally halt navigation.
        if (!ready()) {
            if (stopNavigation.getAsBoolean()) host.m_21573_().m_26573_();
            return;
        }
        tickAction.run();
    }

    @Override
    public void m_8041_() {
        // Navigation is halted before stopAction runs.
        if (stopNavigation.getAsBoolean()) host.m_21573_().m_26573_();
        stopAction.run();
    }
}
