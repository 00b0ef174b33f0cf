/*
 * Keeps a separate buffer source for effect geometry so it is drawn at chosen points in the level
 * render rather than with the main batch. Callers fetch consumers through get, and the level-stage
 * handler flushes after particles and at level end. The same handler tracks whether rendering is
 * between sky and level end, which callers read through inWorld.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Dedicated buffers for effect render types, flushed after particles and at the end of the level.
 */
public final class FelyneEffectBuffers {

    private static final Map<RenderType, BufferBuilder> FIXED = new LinkedHashMap<>();
    /**
     * The 256-byte builder serves any type that has no buffer of its own.
     */
    private static final MultiBufferSource.BufferSource SOURCE =
            MultiBufferSource.m_109900_(FelyneEffectBuffers.FIXED, new BufferBuilder(256));
    private static boolean inWorld;

    static boolean inWorld() {
        return inWorld;
    }

    static VertexConsumer get(RenderType type) {
        // Each new type gets its own 4096-byte buffer before a consumer is requested.
        FIXED.computeIfAbsent(type, t -> new BufferBuilder(4096));
        return SOURCE.m_6299_(type);
    }

    @SubscribeEvent
    public static void renderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            inWorld = true;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            SOURCE.m_109911_();
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Anything queued after particles is drawn here, before the flag drops.
            SOURCE.m_109911_();
            inWorld = false;
        }
    }

    static void clear() {
        // Pending geometry is drawn before the per-type buffers are dropped; later calls to get
        // create them again.
        SOURCE.m_109911_();
        FIXED.clear();
    }
}
