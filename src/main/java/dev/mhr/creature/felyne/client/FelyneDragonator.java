/*
 * Loads a skinned dragonator mesh with per-action animation clips from a JSON resource and draws
 * it by blending bone transforms per vertex. A reload replaces the shared model wholesale, and
 * both render overloads read it: the Felyne overload feeds the cat's action and age to the general
 * one, which picks a clip by action id, blends two neighbouring frames, builds one skin matrix per
 * bone and weights each vertex across its bones.
 */
package dev.mhr.creature.felyne.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.creature.felyne.FelyneActions;
import dev.mhr.creature.felyne.FelyneEntity;

import java.io.Reader;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The skinned dragonator model, loaded from JSON and posed per action. */
public final class FelyneDragonator implements ResourceManagerReloadListener {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhr", "textures/item/felyne/dragonator.png");

    /** One dragonator bone: its name and vertices, weighted back onto model bones. */
    static final class Part {

        String bone;
        /**
         * Each vertex is x, y, z, then u, v, then pairs of bone index and weight starting at index
         * 5.
         */
        float[][] vertices;
    }

    /** The extracted dragonator model. */
    static final class Data {

        Part[] parts = new Part[0];
        /**
         * One 16-float matrix per bone that undoes the bind pose before the animated transform
         * applies.
         */
        float[][] inverseBind;
        /** action id, then frame, then model bone, then the bone's transform. */
        Map<String, float[][][]> clips = Map.of();
    }

    /**
     * Shared by every render and replaced on each reload; until the first load its clips are
     * empty, so render draws nothing.
     */
    private static Data data = new Data();

    @Override
    public void m_6213_(ResourceManager manager) {
        // A missing resource makes orElseThrow fail, and any read or parse error is wrapped and
        // rethrown; the assignment is skipped, so the previous model stays in place.
        try (Reader reader = manager.m_213713_(new ResourceLocation("mhr", "effects/felyne/dragonator.json"))
                .orElseThrow().m_215508_()) {
            data = new Gson().fromJson(reader, Data.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load Felyne dragonator", ex);
        }
    }

    /** The dragonator posed by a Felyne's current action. */
    static void render(FelyneEntity cat, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        render(cat.action(), cat.actionAge() + partial, cat.m_146908_(), pose, buffers, light);
    }

    /** The dragonator posed by the clip of the given action. */
    static void render(String action, float age, float yaw, PoseStack pose, MultiBufferSource buffers, int light) {
        float[][][] clip = data.clips.get(action);
        if (clip == null || clip.length == 0) {
            return;
        }

        // Maps the action's ticks onto the clip's frames.
        float clock = Math.max(0f, Math.min(clip.length - 1,
                age * (clip.length - 1) / Math.max(1, FelyneActions.get(action).ticks() - 1)));
        int from = (int) clock;
        // On the last frame both ends are the same frame, so the pose holds.
        int to = Math.min(clip.length - 1, from + 1);
        float fraction = clock - from;

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        pose.m_85841_(0.99f, 0.99f, 0.99f);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(TEXTURE));

        // Skin matrices are built for as many bones as there are parts, so every bone index a
        // vertex names must be below that count.
        Matrix4f[] skin = new Matrix4f[data.parts.length];
        for (int bone = 0; bone < data.parts.length; bone++) {
            float[] row = new float[16];
            for (int i = 0; i < 16; i++) {
                // Blends the two frames element by element; at clock 5.25 this is frame 5 plus a
                // quarter of the step to frame 6.
                row[i] = clip[from][bone][i] + (clip[to][bone][i] - clip[from][bone][i]) * fraction;
            }
            skin[bone] = new Matrix4f().set(row).mul(new Matrix4f().set(data.inverseBind[bone]));
        }

        Vector3f moved = new Vector3f();
        for (Part part : data.parts) {
            for (float[] vertex : part.vertices) {
                float x = 0, y = 0, z = 0;
                // The i + 1 bound skips a trailing index that has no weight to pair with.
                for (int i = 5; i + 1 < vertex.length; i += 2) {
                    skin[(int) vertex[i]].transformPosition(vertex[0], vertex[1], vertex[2], moved);
                    float weight = vertex[i + 1];
                    x += moved.x * weight;
                    y += moved.y * weight;
                    z += moved.z * weight;
                }
                // Every vertex gets full white colour, no overlay and a fixed up-facing normal.
                out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255)
                        .m_7421_(vertex[3], vertex[4]).m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
            }
        }

        pose.m_85849_();
    }
}
