/*
 * Skins the Valstrax body on the GPU. The mesh is uploaded once into two static vertex buffers:
 * one for the full body, and a glow buffer with only the quads whose kind is non-zero. Per-frame
 * bone data is written into a float palette texture that the shaders read. Shaders are registered
 * on the mod bus, and each registration first releases the old buffers, palette and shader
 * references so the next render rebuilds them. render() may only run when available() holds, since
 * it casts the buffer source and uses both shaders. All state is static, so every entity on this
 * path shares one mesh and palette.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/** Cached VBO path that skins the body mesh on the GPU from a bone palette texture. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ValstraxGpuMesh {
    /**
     * Attribute names must match the valstrax_cached shader inputs. upload() writes them in this
     * order, putting q.bone() and the quad's kind in the UV2 slot.
     */
    private static final VertexFormat FORMAT = new VertexFormat(
            ImmutableMap.<String, com.mojang.blaze3d.vertex.VertexFormatElement>builder()
                    .put("Position", DefaultVertexFormat.f_85804_)
                    .put("UV0", DefaultVertexFormat.f_85806_)
                    .put("UV2", DefaultVertexFormat.f_85808_)
                    .put("Normal", DefaultVertexFormat.f_85809_)
                    .put("Padding", DefaultVertexFormat.f_85810_)
                    .build());

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhr", "textures/entity/valstrax/valstrax.png");
    private static final ResourceLocation EMISSION =
            new ResourceLocation("mhr", "textures/entity/valstrax/wing_emission.png");

    private static ShaderInstance bodyShader;
    private static ShaderInstance glowShader;
    private static VertexBuffer body;
    private static VertexBuffer glow;
    /**
     * GL name of the bone palette texture, or -1 when none exists; release() deletes it only when
     * it is not -1.
     */
    private static int palette = -1;
    /**
     * Set from transforms.length on the first render after class load or release(), and used as
     * the palette height.
     */
    private static int boneCount;
    /**
     * 32 floats per bone: a 4x4 transform, the normal matrix as three vec4 texels padded with 0,
     * then a wear and visibility texel.
     */
    private static FloatBuffer pose;
    /**
     * Scratch array for each bone's matrix, shared by all calls, so renders must not run
     * concurrently.
     */
    private static final float[] matrix = new float[16];
    /**
     * Resolved once at class load; available() calls the resulting supplier every time.
     */
    private static final BooleanSupplier SHADERS = shaderPackQuery();
    private static final int GL13_TEXTURE0 = 0x84C0;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Drops everything built for the previous shaders so render() rebuilds it against the new
        // ones.
        release();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("mhr", "valstrax_cached"), FORMAT), s -> bodyShader = s);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("mhr", "valstrax_cached_glow"), FORMAT), s -> glowShader = s);
    }

    private static void release() {
        if (body != null) body.close();
        if (glow != null) glow.close();
        body = null;
        glow = null;
        if (palette != -1) GlStateManager._deleteTexture(palette);
        palette = -1;
        pose = null;
        bodyShader = null;
        glowShader = null;
    }

    /**
     * Tries the two API class names in order, and the first that loads yields a live query. Any
     * other reflective or linkage failure assumes a shader pack is in use. If neither class is
     * found, a third class being present also means in use; failing that, the answer is whether
     * either of two mod ids is loaded.
     */
    private static BooleanSupplier shaderPackQuery() {
        for (String name : new String[] {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                Class<?> api = Class.forName(name);
                Object instance = api.getMethod("getInstance").invoke(null);
                Method method = api.getMethod("isShaderPackInUse");
                return () -> {
                    try {
                        return (Boolean) method.invoke(instance);
                    } catch (ReflectiveOperationException ex) {
                        // A failing query reports a pack in use, which sends available() to the
                        // CPU path.
                        return true;
                    }
                };
            } catch (ClassNotFoundException ignored) {
                // Try the next API package name.
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                return () -> true;
            }
        }
        try {
            // Passing false tests for the class without initialising it.
            Class.forName("net.optifine.shaders.Shaders", false,
                    ValstraxGpuMesh.class.getClassLoader());
            return () -> true;
        } catch (ClassNotFoundException absent) {
            // Without a usable API, a loaded Oculus or Iris counts as a shader pack in use.
            return () -> ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
        } catch (LinkageError unavailable) {
            return () -> true;
        }
    }

    /**
     * All conditions must hold: both shaders registered, a BufferSource that render() can cast,
     * the CPU-mesh property unset, and no shader pack active.
     */
    static boolean available(MultiBufferSource buffers) {
        return bodyShader != null && glowShader != null
                && buffers instanceof MultiBufferSource.BufferSource
                // System property that forces the CPU mesh path.
                && !Boolean.getBoolean("mhr.valstrax.cpuMesh")
                && !SHADERS.getAsBoolean();
    }

    private static VertexBuffer upload(ValstraxAssaultRenderer.Mesh mesh, byte[] kinds,
                                       boolean emission) {
        // Sized for every quad at four vertices each, even though the glow pass skips some.
        BufferBuilder builder = new BufferBuilder(mesh.quads().length * 4 * FORMAT.m_86020_());
        builder.m_166779_(VertexFormat.Mode.QUADS, FORMAT);
        for (int i = 0; i < mesh.quads().length; i++) {
            ValstraxAssaultRenderer.Quad q = mesh.quads()[i];
            // kinds must be indexed like mesh.quads(); the glow buffer keeps only quads of
            // non-zero kind.
            if (emission && kinds[i] == 0) continue;
            for (int c = 0; c < 4; c++) {
                builder.m_5483_(q.vertices()[c][0], q.vertices()[c][1], q.vertices()[c][2])
                        .m_7421_(q.uv()[c][0], q.uv()[c][1])
                        .m_7120_(q.bone(), kinds[i])
                        .m_5601_(q.normal()[0], q.normal()[1], q.normal()[2])
                        .m_5752_();
            }
        }
        // STATIC usage fits geometry that is uploaded once and reused until release().
        VertexBuffer result = new VertexBuffer(VertexBuffer.Usage.STATIC);
        result.m_85921_();
        try {
            result.m_231221_(builder.m_231175_());
        } finally {
            VertexBuffer.m_85931_();
        }
        return result;
    }

    static void render(ValstraxAssaultRenderer.Mesh mesh, byte[] kinds, ValstraxAssaultEntity e,
                       float partial, PoseStack stack, MultiBufferSource buffers, int light,
                       int overlay, Matrix4f[] transforms, Matrix3f[] normals,
                       boolean[] visible, float[] wear) {
        ((MultiBufferSource.BufferSource) buffers).m_109911_();
        // Builds lazily on first use after class load or release(). Later calls reuse these
        // objects, so transforms, normals, visible and wear each need at least boneCount entries.
        if (body == null) {
            body = upload(mesh, kinds, false);
            glow = upload(mesh, kinds, true);
            boneCount = transforms.length;
            // 32 floats per bone match the 8 RGBA texels of a palette row; 60 bones take 1920
            // floats.
            pose = BufferUtils.createFloatBuffer(boneCount * 32);
            palette = GlStateManager._genTexture();
            uploadPalette(true);
        }

        // clear() resets the position before refilling, and flip() sets the limit so the upload
        // reads exactly boneCount × 32 floats.
        pose.clear();
        for (int i = 0; i < boneCount; i++) {
            transforms[i].get(matrix);
            pose.put(matrix);

            Matrix3f n = normals[i];
            // Each of the three groups is padded with 0 to fill one RGBA texel.
            pose.put(n.m00()).put(n.m01()).put(n.m02()).put(0f);
            pose.put(n.m10()).put(n.m11()).put(n.m12()).put(0f);
            pose.put(n.m20()).put(n.m21()).put(n.m22()).put(0f);
            // Final texel: wear in RGB, and visibility as 1 or 0 in alpha.
            pose.put(wear[i]).put(wear[i]).put(wear[i]).put(visible[i] ? 1f : 0f);
        }
        pose.flip();
        uploadPalette(false);

        // The body is always drawn; the glow pass is skipped when both wing strengths are at most
        // 0.001.
        draw(body, bodyShader, RenderType.m_110458_(TEXTURE), stack, light, overlay, false, 0f, 0f);
        float film = ValstraxWingEffects.strength(e, partial);
        float jet = ValstraxWingEffects.strength(e, partial, true);
        if (Math.max(film, jet) > 0.001f) {
            draw(glow, glowShader, ValstraxEffectRenderTypes.glow(EMISSION),
                    stack, light, overlay, true, film, jet);
        }
    }

    // Saves and restores the texture binding, unpack buffer and pixel store state around the upload.
    private static void uploadPalette(boolean allocate) {
        // Every value captured here is restored in the finally block, so later rendering sees its
        // old binding and unpack settings even if the upload throws.
        int active = GlStateManager._getActiveTexture();
        RenderSystem.activeTexture(GL13_TEXTURE0);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int align = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int swapBytes = GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES);
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            // Unbinding any pixel unpack buffer makes the upload read pose from client memory.
            // Default unpack settings keep the tightly packed float rows in the order they were
            // written.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);
            RenderSystem.bindTexture(palette);
            if (allocate) {
                // NEAREST filtering keeps each texel exact instead of blending values from
                // neighbouring bones.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                // Allocates 8 texels by boneCount rows of 32-bit float RGBA with no data; contents
                // arrive through the sub-image path.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, 8, boneCount,
                        0, GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
            } else {
                // Rewrites the whole 8 × boneCount area from pose each frame.
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 8, boneCount,
                        GL11.GL_RGBA, GL11.GL_FLOAT, pose);
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, align);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, swapBytes);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            RenderSystem.bindTexture(texture);
            RenderSystem.activeTexture(active);
        }
    }

    /**
     * Sets up the render type's state, fills the uniforms, draws the cached buffer with the
     * current model-view and projection matrices, then always unbinds and clears the state.
     */
    private static void draw(VertexBuffer mesh, ShaderInstance shader, RenderType type,
                             PoseStack stack, int light, int overlay, boolean emission,
                             float film, float jet) {
        type.m_110185_();
        try {
            shader.m_173350_("BonePalette", palette);
            shader.m_173356_("PoseNormal").m_200759_(stack.m_85850_().m_252943_());
            shader.m_173356_("PoseTransform").m_5679_(stack.m_85850_().m_252922_());
            shader.m_173356_("OverlayUv").m_142326_(overlay & 0xffff, overlay >>> 16);
            // Packed ints are split into low and high 16 bits, and light is also divided by 16.
            // For example, 0x00A00050 gives 80/16 = 5 and 160/16 = 10.
            shader.m_173356_("LightUv").m_142326_((light & 0xffff) / 16, (light >>> 16) / 16);
            // GlowPass is 1 only for the emission buffer; for the body, film and jet are both 0.
            shader.m_173356_("GlowPass").m_142617_(emission ? 1 : 0);
            shader.m_173356_("Emission").m_7971_(film, jet);
            mesh.m_85921_();
            mesh.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.m_85931_();
            type.m_110188_();
        }
    }

    private ValstraxGpuMesh() {}
}
