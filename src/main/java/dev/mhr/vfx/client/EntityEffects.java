/*
 * Holds the renderers for one entity type, keyed by id in registration order. render looks up the
 * entry, rejects entities for which m_213877_ is true and ages outside [0, endAge), then either
 * passes the draw to the shader deferral queue or draws at once.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class EntityEffects<E extends Entity> {
    @FunctionalInterface public interface Renderer<E> { void render(E entity, float partialTick, PoseStack pose, MultiBufferSource buffers); }
    private record Entry<E>(ToDoubleFunction<E> endAge, Renderer<E> renderer) {}
    private final Map<ResourceLocation, Entry<E>> renderers = new LinkedHashMap<>();

    public EntityEffects<E> register(ResourceLocation id, ToDoubleFunction<E> endAge, Renderer<E> renderer) {
        // putIfAbsent keeps the first registration; a duplicate id throws and leaves it unchanged.
        if (renderers.putIfAbsent(id, new Entry<>(Objects.requireNonNull(endAge), Objects.requireNonNull(renderer))) != null)
            throw new IllegalArgumentException("Duplicate entity VFX " + id);
        return this;
    }

    public boolean render(ResourceLocation id, E entity, float ageTicks, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        Entry<E> entry = renderers.get(id);
        // Example: with endAge 20, ages 0 up to just under 20 draw, while 20, NaN or negative ages
        // return false.
        if (entry == null || entity.m_213877_() || !Float.isFinite(ageTicks) || ageTicks < 0 || ageTicks >= entry.endAge.applyAsDouble(entity)) return false;
        // The deferred lambda calls render again; during replay defer returns false, so that call
        // draws directly after checking again.
        if (EffectShaderCompatibility.defer(pose, (late, source) -> render(id, entity, ageTicks, partialTick, late, source))) return true;
        // Isolate pose changes made by the renderer.
        pose.m_85836_();
        try { entry.renderer.render(entity, partialTick, pose, buffers); } finally { pose.m_85849_(); }
        return true;
    }

    /**
     * A read-only live view of the registered ids.
     */
    public Set<ResourceLocation> ids() { return Collections.unmodifiableSet(renderers.keySet()); }
}
