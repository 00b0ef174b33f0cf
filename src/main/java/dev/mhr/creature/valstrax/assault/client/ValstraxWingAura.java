/*
 * Draws the Valstrax wing aura: a mesh loaded from JSON is placed at each bone listed in a second
 * JSON file and emitted into a shader render type. After that, powder sprites shed from two jet
 * bones are drawn. Per-entity Trail state remembers each aura's last world position, a smoothed
 * displacement, and the positions and spawn ticks of up to 24 powder sprites. The tick-based
 * updates in render run at most once per game tick, gated by trail.tick, so extra frames within a
 * tick reuse the same state. The shader arrives through register and TYPE reads it lazily.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.vfx.EffectStateStore;
import dev.mhr.vfx.client.EffectShaderCompatibility;
import dev.mhr.vfx.client.EntityEffectStates;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ValstraxWingAura extends RenderType {
    /**
     * Gives the bone to attach to, plus position, rotation (radians, applied Z then Y then X) and
     * scale. On use, the third position component and the X and Y rotations are negated.
     */
    private record Aura(String bone, float[] position, float[] rotation, float[] scale) {}
    /**
     * An indexed triangle mesh: indices come in triples, and each entry indexes the parallel
     * positions, uv, normals and alpha arrays. Z of positions and normals is flipped on use.
     */
    private record AuraMesh(float[][] positions, float[][] uv, float[][] normals, float[] alpha, int[] indices) {}
    private record Data(Aura[] auras) {}

    /**
     * Both files load during static initialisation, so a missing or malformed file makes the class
     * fail to initialise.
     */
    private static final Data DATA = read("effects/valstrax/wing_aura.json", Data.class);
    private static final AuraMesh MESH = read("effects/valstrax/wing_aura_mesh.json", AuraMesh.class);

    /**
     * A missing resource makes requireNonNull throw, and every failure is rethrown as
     * IllegalStateException with the path as its message.
     */
    private static <T> T read(String path, Class<T> type) {
        try (InputStream in = ValstraxWingAura.class.getResourceAsStream("/assets/mhr/" + path)) {
            return new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), type);
        } catch (Exception e) { throw new IllegalStateException(path, e); }
    }

    /**
     * previous and drag hold one slot per aura, so DATA may list at most 6 auras. powder and born
     * hold 12 slots per wing side. tick starts at -1 so the first call always runs the per-tick
     * updates.
     */
    private static final class Trail {
        int tick = -1;
        final Vector3f[] previous = new Vector3f[6];
        final Vector3f[] drag = new Vector3f[6];
        final Vector3f[] powder = new Vector3f[24];
        final int[] born = new int[24];
    }

    /**
     * Holds one Trail per entity. acquire gets or creates it, and remove drops it when the aura
     * goes invisible.
     */
    private static final EffectStateStore<ValstraxAssaultEntity, Trail> TRAILS =
            EntityEffectStates.create(64);
    /**
     * Null until register's callback runs; TYPE reads it through a supplier at draw time.
     */
    private static ShaderInstance shader;

    private ValstraxWingAura(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("mhr", "valstrax_wing_aura"), DefaultVertexFormat.f_85812_),
                loaded -> shader = loaded);
    }

    /**
     * Binds two textures through a multi-texture shard, both passed through
     * ValstraxPixelTextures.resolve. The buffer size is 8192, larger than the shell's.
     */
    private static final RenderType TYPE = m_173215_("mhr_valstrax_wing_aura",
        DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false,
        RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
            .m_173290_(RenderStateShard.MultiTextureStateShard.m_173127_()
                .m_173132_(ValstraxPixelTextures.resolve(new ResourceLocation("mhr",
                    "textures/effect/valstrax/wing/tex_0004_cm_05_0000_alba.png")), false, false)
                .m_173132_(ValstraxPixelTextures.resolve(new ResourceLocation("mhr",
                    "textures/effect/valstrax/wing/tex_0004_cm_05_0020_alba.png")), false, false).m_173131_())
            .m_110685_(f_110136_).m_110661_(f_110110_)
            .m_110687_(f_110115_).m_110691_(false));
    private static final ResourceLocation POWDER = new ResourceLocation("mhr",
            "textures/effect/valstrax/motion/tex_0004_cm_04_0004_alba.png");

    /**
     * bones holds one pose matrix per rig bone, indexed with
     * ValstraxAssaultRig.INSTANCE.boneIndex.
     */
    static void render(ValstraxAssaultEntity entity, float partial, PoseStack stack, MultiBufferSource buffers,
            Matrix4f[] bones) {
        // power is the visual power multiplied by body alpha. Below 0.001 the trail is discarded,
        // so a later reappearance starts without stale positions or powder.
        float power = entity.powerVisual(partial) * entity.bodyAlpha(partial);
        if (power < 0.001F) { TRAILS.remove(entity); return; }
        // When defer returns true, this call draws nothing. The lambda it receives calls render
        // again with the pose, buffer source and bone matrices that it supplies.
        if (EffectShaderCompatibility.defer(stack, bones,
                (pose, late, snapshot) -> render(entity, partial, pose, late, snapshot))) return;
        Trail trail = TRAILS.acquire(entity, entity.m_9236_().m_46467_(), Trail::new);
        // Time in seconds (ticks / 20), wrapping every 2000 ticks. For example, tick 2010 with
        // partial 0.5 gives 10.5 / 20 = 0.525.
        float time = ((entity.f_19797_ + partial) % 2000F) / 20F;
        VertexConsumer out = buffers.m_6299_(TYPE);
        Matrix4f transform = new Matrix4f();
        Vector3f point = new Vector3f();
        Vec3 origin = entity.geometryOrigin(partial);
        for (int index = 0; index < DATA.auras.length; index++) {
            Aura aura = DATA.auras[index];
            // JOML post-multiplies, so the chain applies the bone first, then a uniform scale of
            // 4, then the local offset, rotations and scale. The scale of 4 therefore also
            // enlarges the offset.
            transform.set(bones[ValstraxAssaultRig.INSTANCE.boneIndex(aura.bone)]).scale(4F)
                .translate(aura.position[0], aura.position[1], -aura.position[2])
                .rotateZ(aura.rotation[2]).rotateY(-aura.rotation[1]).rotateX(-aura.rotation[0])
                .scale(aura.scale[0], aura.scale[1], aura.scale[2]);
            // The inverse-transpose keeps normals perpendicular to the surface under the aura's
            // non-uniform scale.
            var normalMatrix = new Matrix3f(transform).invert().transpose();
            var normal = new Vector3f();
            // Adding geometryOrigin to the translation puts the tracked position in the same frame
            // as the stored powder positions.
            var current = transform.getTranslation(new Vector3f())
                .add((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
            if (trail.previous[index] == null) { trail.previous[index] = new Vector3f(current); trail.drag[index] = new Vector3f(); }
            // Runs once per game tick. drag becomes an exponential average of 65% of its old value
            // plus 35% of this tick's displacement, so a steady 1-unit step converges to 1.
            if (trail.tick != entity.f_19797_) {
                var delta = new Vector3f(trail.previous[index]).sub(current);
                // Large jumps (teleports) reset the drag instead of smearing it
                if (delta.lengthSquared() > 16F) delta.zero();
                trail.drag[index].mul(.65F).fma(.35F, delta);
                trail.previous[index].set(current);
            }
            // Each triangle is emitted as a quad by repeating its third corner, because TYPE draws
            // in QUADS mode.
            for (int i = 0; i < MESH.indices.length; i += 3) {
                for (int corner : new int[]{0, 1, 2, 2}) {
                    int vertex = MESH.indices[i + corner];
                    float[] pos = MESH.positions[vertex], uv = MESH.uv[vertex];
                    transform.transformPosition(point.set(pos[0], pos[1], -pos[2]));
                    float[] normalData = MESH.normals[vertex];
                    normalMatrix.transform(normal.set(normalData[0], normalData[1], -normalData[2])).normalize();
                    // Alpha is power times the mesh's per-vertex alpha. Time is packed as time *
                    // 256 into the second integer of the following call, so 0.525 s becomes 134
                    // and the value reaches at most 25600.
                    out.m_252986_(stack.m_85850_().m_252922_(), point.x, point.y, point.z)
                        .m_85950_(0.101960786F, 0, 0, power * MESH.alpha[vertex])
                        .m_7421_(uv[0], uv[1]).m_7122_(0, (int) (time * 256F)).m_85969_(15728880)
                        .m_252939_(stack.m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
                }
            }
        }
        // Every third tick, each side writes one slot in its own ring of 12, using slot = side *
        // 12 + (tick / 3) % 12. For example, tick 39 writes slots 1 and 13. A slot is reused after
        // 36 ticks, the same as the lifetime checked below.
        if (trail.tick != entity.f_19797_ && entity.f_19797_ % 3 == 0) {
            for (int side = 0; side < 2; side++) {
                int slot = side * 12 + (entity.f_19797_ / 3) % 12;
                // The offset from the jet bone is up to 4 units in X and Z, varied per slot
                // through sin and cos of the slot number.
                Vector3f at = bones[ValstraxAssaultRig.INSTANCE.boneIndex(side == 0 ? "L_Jet_04" : "R_Jet_04")]
                    .transformPosition(new Vector3f(
                        (float) Math.sin(slot * 2.4) * 4F, 0,
                        (float) Math.cos(slot * 1.7) * 4F));
                // Stored with the origin added, so at draw time the current origin is subtracted
                // and spawned powder stays put while the entity moves.
                trail.powder[slot] = at.add((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
                trail.born[slot] = entity.f_19797_;
            }
        }
        VertexConsumer dust = buffers.m_6299_(ValstraxEffectRenderTypes.glow(POWDER));
        for (int i = 0; i < trail.powder.length; i++) {
            if (trail.powder[i] == null) continue;
            // Slots never written stay null and are skipped above; age is counted from the tick
            // stored in born.
            float age = entity.f_19797_ + partial - trail.born[i];
            if (age > 36F) continue;
            // Fades in over 7 ticks and out over the last 20. For example, age 3 gives 0.6 * power
            // * 3/7, and age 26 gives 0.6 * power * 0.5.
            float alpha = power * .6F * Math.min(1F, age / 7F) * Math.min(1F, (36F - age) / 20F);
            Vector3f at = trail.powder[i];
            // The sprite rises 0.009 per tick of age.
            stack.m_85836_(); stack.m_85837_(at.x - origin.f_82479_, at.y - origin.f_82480_ + age * .009,
                at.z - origin.f_82481_);
            stack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
            // The slot index cycles three sizes: 0.055, 0.073 and 0.091.
            float size = .055F + (i % 3) * .018F;
            for (int j = 0; j < 4; j++) dust.m_252986_(stack.m_85850_().m_252922_(),
                    j == 0 || j == 3 ? -size : size, j < 2 ? -size : size, 0)
                    .m_85950_(1F, .025F, .045F, alpha).m_7421_(j == 0 || j == 3 ? 0.0F : 1.0F, j < 2 ? 1.0F : 0.0F)
                    .m_86008_(0).m_85969_(15728880).m_252939_(stack.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
            stack.m_85849_();
        }
        // Set last, so that every per-tick check in this call compared against the previous tick.
        trail.tick = entity.f_19797_;
    }
}
