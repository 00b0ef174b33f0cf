// Stand-in for the host's net.minecraft.advancements.critereon.SimpleCriterionTrigger: a trigger awards the listening criteria its test accepts.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends AbstractCriterionTriggerInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new IdentityHashMap<>();

    @Override
    public final void m_6467_(PlayerAdvancements advancements, Listener<T> listener) {
        players.computeIfAbsent(advancements, k -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final void m_6468_(PlayerAdvancements advancements, Listener<T> listener) {
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners != null) listeners.remove(listener);
    }

    @Override
    public final T m_5868_(JsonObject json, DeserializationContext context) {
        // Any "player" conditions are dropped for an empty predicate, where the host parses them.
        return m_7214_(json, new ContextAwarePredicate(), context);
    }

    protected abstract T m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context);

    protected void m_66234_(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.m_8960_();
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners == null) return;
        // Only the test decides; the host also requires each listener's player predicate to match.
        List<Listener<T>> matched = listeners.stream().filter(listener -> test.test(listener.m_13685_())).toList();
        matched.forEach(listener -> listener.m_13686_(advancements));
    }
}
