/*
 * Loads launch, sustained and tail jet parameters from a bundled JSON resource when the class
 * initialises, and adds a fixed ribbon set built in code. get() builds one render type per
 * distinct texture, intensity, base power and white flag, and caches it. Each of those render
 * types reads the static shader field when its shader state is applied. That field is assigned
 * only by register() during the client shader registration event, so drawing with any of these
 * types needs that event to have run first.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Valstrax jet alpha/intensity model evaluated as a frame-indexed time material. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ValstraxJetMaterial extends RenderType {
    /**
     * Assigned once in the static block below. A missing resource (requireNonNull) or a parse
     * failure is rethrown as IllegalStateException, so the class then fails to initialise.
     */
    private static final Data DATA;

    static {
        try (InputStream source = ValstraxJetMaterial.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/jet_materials.json")) {
            DATA = new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(source), StandardCharsets.UTF_8), Data.class);
        } catch (Exception exception) {
            throw new IllegalStateException("Valstrax recovered jet materials", exception);
        }
    }

    /**
     * Intensity 4 and base power 1, with no uv, scale, color or emission frames, so emissionFactor
     * on this set always returns 1.
     */
    private static final Parameters RIBBON = new Parameters(4.0F, 1.0F, null, null, null, null);

    record Parameters(
            float intensity,
            float basePow,
            float[] uv,
            float[] scale,
            float[] color,
            float[][] emissionFrames) {
        /**
         * Treats emissionFrames as [frame, value] pairs in ascending frame order and interpolates
         * linearly between the two keys around the frame, then divides by intensity. Example: keys
         * {0,2},{10,6}, intensity 4, frame 5 gives blend 0.5, value 4, result 1.0. Before the
         * first key, blend clamps to 0 and gives the first value. After the last key, or with a
         * single key, it returns the last value divided by intensity. Null or empty frames give 1
         * with no division.
         */
        float emissionFactor(float frame) {
            if (emissionFrames == null || emissionFrames.length == 0) return 1.0F;
            float previousFrame = emissionFrames[0][0];
            float previousValue = emissionFrames[0][1];
            for (int i = 1; i < emissionFrames.length; i++) {
                var current = emissionFrames[i];
                if (frame <= current[0]) {
                    float blend = Math.max(0.0F, Math.min(1.0F,
                            (frame - previousFrame) / (current[0] - previousFrame)));
                    return (previousValue + (current[1] - previousValue) * blend) / intensity;
                }
                previousFrame = current[0];
                previousValue = current[1];
            }
            return previousValue / intensity;
        }
    }

    private record Data(Parameters launch, Parameters sustained, Parameters tail) { }

    static Parameters core(boolean sustained) {
        return sustained ? DATA.sustained : DATA.launch;
    }

    static Parameters tail() {
        return DATA.tail;
    }

    static Parameters ribbon() {
        return RIBBON;
    }

    /**
     * Record equality compares all four components, so materials that share a texture, intensity,
     * base power and flag reuse one cached render type.
     */
    private record Key(ResourceLocation texture, float intensity, float basePow, boolean white) { }

    /**
     * A plain HashMap with no locking; entries are added by get() and never removed.
     */
    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    private static ShaderInstance shader;

    /**
     * Never instantiated. Extending RenderType only gives the static code access to the protected
     * builder and state constants used in get().
     */
    private ValstraxJetMaterial() {
        super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
                () -> { }, () -> { });
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback keeps the loaded shader instance in the static field that the render-type
        // suppliers read.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("mhr", "valstrax_jet_material"), DefaultVertexFormat.f_85812_),
                instance -> shader = instance);
    }

    /**
     * The uniforms are set from the key each time the shader state is applied, not once per type.
     * This lets types with different intensity or base power share one shader. WhiteEmission
     * becomes 1.0 or 0.0, and the type name ends in "core" when white is set and "tail" otherwise.
     */
    static RenderType get(ResourceLocation texture, Parameters material, boolean white) {
        Key key = new Key(texture, material.intensity, material.basePow, white);
        return TYPES.computeIfAbsent(key, generated -> m_173215_("mhr_valstrax_jet_" + (white ? "core" : "tail"),
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false,
                CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> {
                            shader.m_173356_("Emission").m_5985_(generated.intensity);
                            shader.m_173356_("BasePow").m_5985_(generated.basePow);
                            shader.m_173356_("WhiteEmission").m_5985_(generated.white ? 1.0F : 0.0F);
                            return shader;
                        }))
                        .m_173290_(new RenderStateShard.TextureStateShard(generated.texture, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false)));
    }
}
