// Stand-in for the host's net.minecraft.world.entity.ai.goal.GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Stream<WrappedGoal> m_25386_() {
        return availableGoals.stream().filter(WrappedGoal::m_7620_);
    }

    /**
     * Unlike the game: tries goals in priority order, not insertion order, and has no disabled
     * flags or non-interruptable goals.
     */
    public void m_25373_() {
        for (WrappedGoal goal : availableGoals) {
            if (goal.m_7620_() && !goal.m_8045_()) goal.m_8041_();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        availableGoals.stream().sorted((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_())).forEach(goal -> {
            if (goal.m_7620_() || !canReplaceAll(goal) || !goal.m_8036_()) return;
            for (Goal.Flag flag : goal.m_7684_()) {
                WrappedGoal old = lockedFlags.get(flag);
                if (old != null) old.m_8041_();
                lockedFlags.put(flag, goal);
            }
            goal.m_8056_();
        });
        for (WrappedGoal goal : availableGoals) {
            if (goal.m_7620_()) goal.m_8037_();
        }
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal old = lockedFlags.get(flag);
            if (old != null && old.m_7620_() && !old.m_25625_(goal)) return false;
        }
        return true;
    }
}
