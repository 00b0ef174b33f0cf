/*
 * When a shader pack is detected, world draws are captured rather than drawn at once. Each capture
 * keeps copies of its pose and render-system matrices, and all captures are replayed after the
 * level has rendered, through a private buffer source. The queue is emptied at the start of each
 * render tick and after each replay, it has a cap, and only draws captured for the current level
 * are replayed. A probe built once reads pack and shadow-pass state by reflection. Counters feed a
 * diagnostics string.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class EffectShaderCompatibility {
    @FunctionalInterface public interface RigDraw { void render(PoseStack pose, MultiBufferSource buffers, Matrix4f[] bones); }
    private record Probe(BooleanSupplier active, BooleanSupplier shadow) {}
    private record Draw(ClientLevel world, PoseStack pose, Matrix4f view, Matrix4f projection, VertexSorting sorting, BiConsumer<PoseStack, MultiBufferSource> render){}
    /**
     * Once this many draws are pending in a frame, further draws are dropped and counted.
     */
    private static final int MAX_DRAWS = 512;
    /**
     * Resolved once when the class loads; its suppliers are asked again on every call.
     */
    private static final Probe PROBE = probe();
    private static final ArrayList<Draw> PENDING = new ArrayList<>(64);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(65536));
    /**
     * True during replay, so renderers run by a replay draw directly instead of queueing
     * themselves again.
     */
    private static boolean replaying;
    private static long submitted, replayed, shadowSkipped, dropped;

    public static boolean shaderPackActive() { return PROBE.active.getAsBoolean(); }
    public static boolean shadowPass() { return PROBE.shadow.getAsBoolean(); }

    /** Captures draws while a shader pack is active for replay after the level has rendered. */
    public static boolean defer(PoseStack pose, BiConsumer<PoseStack, MultiBufferSource> render) {
        // False tells the caller to draw now; true means the draw was queued or discarded.
        if (replaying || !shaderPackActive()) return false;
        if (skip()) return true;
        enqueue(pose, render);
        return true;
    }

    public static boolean defer(PoseStack pose, Matrix4f[] bones, RigDraw render) {
        if (replaying || !shaderPackActive()) return false;
        if (skip()) return true;
        // Bones are copied at capture so that later changes by the caller to the array or its
        // matrices do not reach the replay.
        Matrix4f[] immutable = new Matrix4f[bones.length];
        for (int i=0;i<bones.length;i++) immutable[i] = new Matrix4f(bones[i]);
        enqueue(pose, (late, source) -> render.render(late, source, immutable));
        return true;
    }

    private static boolean skip() {
        // Shadow-pass draws are skipped; draws without a level or beyond the cap are dropped.
        if (shadowPass()) { shadowSkipped++; return true; }
        if (Minecraft.m_91087_().f_91073_ != null && PENDING.size() < MAX_DRAWS) return false;
        dropped++;
        return true;
    }

    /** Copied dynamic state deliberately does not follow later immediate-mode stack mutations. */
    private static void enqueue(PoseStack pose, BiConsumer<PoseStack, MultiBufferSource> render) {
        PoseStack snapshot = new PoseStack();
        snapshot.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        snapshot.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
        // The level is stored so replay can filter by it; model-view, projection and sorting are
        // copied as they are at capture time.
        PENDING.add(new Draw(Minecraft.m_91087_().f_91073_, snapshot, new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(RenderSystem.getProjectionMatrix()), RenderSystem.getVertexSorting(), render));
        submitted++;
    }

    /**
     * Draws never replayed in a frame are discarded when the next render tick starts.
     */
    @SubscribeEvent public static void beginFrame(TickEvent.RenderTickEvent event) { if (event.phase == TickEvent.Phase.START) PENDING.clear(); }
    @SubscribeEvent(priority = EventPriority.LOW) public static void afterWorld(RenderLevelStageEvent event) {
        // Replay runs only at the after-level stage, outside the shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || PENDING.isEmpty() || shadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { PENDING.clear(); return; } // no visible world; free without touching GL
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack view = RenderSystem.getModelViewStack();
        // Paired with the call in finally, so the model-view stack ends as it began.
        view.m_85836_();
        replaying = true;
        try {
            // Bind the main render target for the replayed draws.
            mc.m_91385_().m_83947_(false);
            for (Draw draw : PENDING) {
                if (draw.world != mc.f_91073_) continue; // a stale snapshot must never cross a level switch
                // Restore the matrices the draw was issued under.
                view.m_85850_().m_252922_().set(draw.view);
                RenderSystem.applyModelViewMatrix();
                // Each draw's own projection and sorting are restored before it runs.
                RenderSystem.setProjectionMatrix(draw.projection, draw.sorting);
                draw.render.accept(draw.pose, BUFFERS);
                BUFFERS.m_109911_();
                replayed++;
            }
        } finally {
            replaying = false;
            PENDING.clear();
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
        }
    }
    public static String diagnostics() {
        return "shader=" + shaderPackActive() + " pending=" + PENDING.size() + " submitted=" + submitted +
                " replayed=" + replayed + " shadowSkipped=" + shadowSkipped + " dropped=" + dropped;
    }

    private static Probe probe() {
        // The two class names are tried in order; a missing class moves on to the next, while any
        // other reflective failure stops the search and falls through to the static-field probe.
        for (String name : new String[]{"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                Class<?> type = Class.forName(name); Object instance = type.getMethod("getInstance").invoke(null);
                Method active = type.getMethod("isShaderPackInUse"); Method shadow = type.getMethod("isRenderingShadowPass");
                // A failed active check reports no pack, so the caller draws at once; a failed
                // shadow check reports a shadow pass, so the draw is skipped.
                return new Probe(() -> { try { return (Boolean)active.invoke(instance); } catch (ReflectiveOperationException e) { return false; } },
                        () -> { try { return (Boolean)shadow.invoke(instance); } catch (ReflectiveOperationException e) { return true; } });
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | LinkageError ignored) { break; }
        }
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            Field active = shaders.getField("shaderPackLoaded");
            Field shadow = shaders.getField("isShadowPass");
            return new Probe(() -> { try { return active.getBoolean(null); } catch (IllegalAccessException e) { return false; } },
                    () -> { try { return shadow.getBoolean(null); } catch (IllegalAccessException e) { return true; } });
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // With neither API present, nothing is ever deferred.
            return new Probe(() -> false, () -> false);
        }
    }
    private EffectShaderCompatibility() {}
}
