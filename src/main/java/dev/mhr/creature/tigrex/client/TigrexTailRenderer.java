/*
 * Draws a TigrexTail actor as the Tigrex mesh restricted to bones tail_4 onward, posed from fixed
 * rest matrices rather than animation. The matrices are read once, when the class initialises,
 * from a JSON resource that must carry the same model hash as TigrexNativeRig.CONTRACT. They are
 * scaled from model units to entity size. Each frame the corpse lifecycle alpha sets the fade and
 * the actor's yaw sets the rotation.
 */
package dev.mhr.creature.tigrex.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexNativeRig;
import dev.mhr.creature.tigrex.TigrexTail;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Renders the severed tail: bones tail_4 onward, in their rest pose. */
public final class TigrexTailRenderer extends EntityRenderer<TigrexTail> {
    private final TigrexNativeMesh mesh = new TigrexNativeMesh();
    /**
     * Shared by every instance; a load failure surfaces when the class is first initialised, so
     * constructing the renderer fails instead of drawing.
     */
    private static final Matrix4f[] REST = rest();

    private record TailRest(float[][] matrices, String model_sha256, float model_to_blocks) {}

    private static Matrix4f[] rest() {
        try (final InputStreamReader reader = new InputStreamReader(
            Objects.requireNonNull(TigrexTailRenderer.class.getResourceAsStream(
                "/assets/mhr/geo/tigrex/native-tail-rest.json")), StandardCharsets.UTF_8)) {
            final TailRest data = new Gson().fromJson(reader, TailRest.class);
            if (!data.model_sha256().equals(TigrexNativeRig.CONTRACT.model_sha256())) {
                throw new IllegalStateException("Tail model version mismatch");
            }
            // A non-positive model_to_blocks falls back to 0.2099; with that value and a SCALE of
            // 1, ratio is about 4.76, applied uniformly before each stored matrix.
            final float modelToBlocks = data.model_to_blocks() > 0f
                ? data.model_to_blocks() : 0.2099f;
            final float ratio = TigrexEntity.SCALE / modelToBlocks;
            return Arrays.stream(data.matrices())
                .map(values -> new Matrix4f().scaling(ratio).mul(new Matrix4f().set(values)))
                .toArray(Matrix4f[]::new);
        } catch (Exception failure) {
            throw new IllegalStateException("Current Tigrex tail", failure);
        }
    }

    public TigrexTailRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 1.0f;
    }

    @Override public ResourceLocation m_5478_(TigrexTail actor) { return TigrexNativeMesh.texture(0); }

    @Override public void m_7392_(TigrexTail actor, float yaw, float partial, PoseStack poses,
                                  MultiBufferSource buffers, int light) {
        final float alpha = actor.corpseLifecycle().alpha(partial);
        if (alpha <= 0f) return;
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        mesh.render(REST, bone -> {
            final String name = TigrexEntity.RIG.boneName(bone);
            // tail_4 and tail_10 pass, tail_3 does not; names without the tail_ prefix are
            // rejected before parseInt runs.
            return name.startsWith("tail_") && Integer.parseInt(name.substring(5)) >= 4;
        }, poses, buffers, light, OverlayTexture.f_118083_, alpha);
        poses.m_85849_();
        super.m_7392_(actor, yaw, partial, poses, buffers, light);
    }
}
