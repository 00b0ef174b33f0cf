/*
 * Reshapes a swing value for entities in action 2 into a scripted curve that rises from the pose
 * captured when the action arrived.
 */
package dev.mhr.equipment.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class BounceVisual {
    /**
     * Weak keys let unloaded entities fall out without explicit removal.
     */
    private static final Map<LivingEntity, Float> entry = new WeakHashMap<>();

    public static void capture(LivingEntity entity) {
        entry.put(entity, Math.max(0, Math.min(.45f, entity.m_21324_(1))));
    }

    public static float ease(float value) {
        value = Math.max(0, Math.min(1, value));
        // Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return value * value * (3 - 2 * value);
    }

    public static float swing(float progress) {
        // Rises to .45 by .18, holds until .30, eases to .22 by .57, then falls to 0; at .435 it
        // gives .335.
        if (progress < .18f) return .45f * ease(progress / .18f);
        if (progress < .30f) return .45f;
        if (progress < .57f) return .45f - .23f * ease((progress - .30f) / .27f);
        return .22f * (1 - ease((progress - .57f) / .43f));
    }

    public static float progress(LivingEntity entity, float original, float partial) {
        Actions.State state = Actions.get(entity);
        if (state == null || state.action() != 2) return original;
        float progress = state.progress(partial);
        // The first stretch starts from the captured value instead of 0, so the arm does not jump.
        return progress < .18f
                ? entry.getOrDefault(entity, 0f) + (.45f - entry.getOrDefault(entity, 0f))
                        * ease(progress / .18f)
                : swing(progress);
    }
}
