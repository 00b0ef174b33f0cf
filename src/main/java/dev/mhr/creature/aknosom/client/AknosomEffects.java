/*
 * Draws flat square flame, flash and glow sprites for Aknosom mouth cues. The static block reads
 * the sprite table once and keeps each sprite's texture and its first UV sequence only. mouth
 * finds every cue active at the entity's current action age and places sprites at the chin or
 * tongue bone, converted to entity space. sprite picks a frame from the age and emits one
 * four-vertex quad.
 */
package dev.mhr.creature.aknosom.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.aknosom.AknosomAssets;
import dev.mhr.creature.aknosom.AknosomEntity;
import dev.mhr.vfx.client.EffectRenderTypes;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AknosomEffects {
    private record Sprite(ResourceLocation texture, float[][] uv) {}
    /**
     * Filled only in the static block and read afterwards; its keys are the ids passed to sprite.
     */
    private static final Map<String, Sprite> SPRITES = new HashMap<>();
    static {
        try (Reader r = AknosomAssets.reader("/assets/mhr/effects/aknosom/sprites.json")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                JsonObject v = e.getValue().getAsJsonObject();
                SPRITES.put(e.getKey(), new Sprite(new ResourceLocation(v.get("texture").getAsString()),
                        new Gson().fromJson(v.getAsJsonArray("sequences").get(0), float[][].class)));
            }
        } catch (Exception e) { throw new IllegalStateException("Aknosom source sprites", e); }
    }

    public static void sprite(String id, float age, float size, float alpha, Vec3 offset,
                       PoseStack stack, MultiBufferSource buffers) {
        // Fully transparent or not-yet-started sprites draw nothing.
        if (alpha <= 0.0F || age < 0.0F) return;
        Sprite sprite = SPRITES.get(id);
        // Frames advance 2.4 per unit of age and hold on the last one. Age 3 gives 7.2, so frame
        // 7; with only 5 frames, it clamps to frame 4.
        int frame = Math.min(sprite.uv.length - 1, Math.max(0, (int) (age * 2.4F)));
        float[] uv = sprite.uv[frame];
        stack.m_85836_(); stack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        stack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        // Only the id "smoke" gets the smoke material; every other id draws as glow.
        RenderType type = EffectRenderTypes.get(sprite.texture, id.equals("smoke")
                ? EffectRenderTypes.Material.SOURCE_SMOKE : EffectRenderTypes.Material.SOURCE_GLOW);
        VertexConsumer v = buffers.m_6299_(type);
        Matrix4f m = stack.m_85850_().m_252922_(); Matrix3f n = stack.m_85850_().m_252943_(); float h = size / 2;
        // Corners run from (-h,-h) around to (-h,h). uv[0] and uv[2] are the horizontal bounds and
        // uv[3] and uv[1] the vertical ones, so each frame must hold at least four numbers in that
        // layout.
        vertex(v, m, n, -h, -h, uv[0], uv[3], alpha); vertex(v, m, n, h, -h, uv[2], uv[3], alpha);
        vertex(v, m, n, h, h, uv[2], uv[1], alpha); vertex(v, m, n, -h, h, uv[0], uv[1], alpha);
        stack.m_85849_();
    }
    private static void vertex(VertexConsumer v, Matrix4f m, Matrix3f n, float x, float y,
                               float u, float w, float alpha) {
        v.m_252986_(m, x, y, 0).m_85950_(1, 1, 1, alpha).m_7421_(u, w)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(n, 0, 0, 1).m_5752_();
    }

    public static void mouth(AknosomEntity e, float partial, PoseStack stack, MultiBufferSource buffers) {
        if (!e.m_6084_()) return;
        float age = e.actionAge(partial);
        for (AknosomAssets.Cue cue : AknosomAssets.get(e.action()).cues()) {
            // A cue is active while start <= age < end, so overlapping cues each draw their own
            // sprites.
            if (!(age >= cue.start() && age < cue.end())) continue;
            float elapsed = age - cue.start();
            boolean flash = cue.id().equals("mouth_flash");
            String bone = flash ? "Chin_00" : "Tongue_01";
            SkeletonPose.WorldPose solved = e.pose(partial).solve();
            Vector3f p = solved.position(bone);
            e.modelToEntity(partial).transformPosition(p);
            Vec3 at = new Vec3(p.x, p.y, p.z);
            // The flame's age wraps every 11 units, and its alpha fades over the cue's last 4.
            // With end 20 and age 18, the alpha is 0.5.
            sprite("flame", elapsed % 11f, flash ? 0.95F : 0.6F,
                    Math.min(1F, (cue.end() - age) / 4F), at, stack, buffers);
            // The flash fades linearly over 9 units after the cue starts, so elapsed 3 gives an
            // alpha of about 0.67.
            if (flash) sprite("flash", elapsed, 0.75F, Math.max(0F, 1F - elapsed / 9F),
                    at, stack, buffers);
        }
    }
}
