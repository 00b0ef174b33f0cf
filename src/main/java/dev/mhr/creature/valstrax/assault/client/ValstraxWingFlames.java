/*
 * Draws flame puffs for the Valstrax wings as camera-facing textured quads, using emitter settings
 * read once from a JSON resource. Each emitter spawns one puff per fixed interval of a
 * source-frame clock into a small per-entity ring of slots. Size, spin, atlas frame and position
 * for each puff are seeded from a deterministic sine hash. Every render call then ages all live
 * puffs, moves them along a bone axis, grows them and picks an atlas cell. The shader is stored by
 * the shader registration event and read lazily by the render type.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.vfx.EffectStateStore;
import dev.mhr.vfx.client.EffectShaderCompatibility;
import dev.mhr.vfx.client.EntityEffectStates;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ValstraxWingFlames extends RenderType {
    /**
     * An emitter whose entry text contains the marker is attached: its puffs follow the bone's
     * current position and axis every frame and keep the base first frame without random jitter.
     */
    private record Emitter(String bone, int count, float interval, float size, float[] range, float[] offset, float growth, float decay, int firstFrame, float frameRate, String entry) {
        boolean attached() { return entry.contains("ジェット"); }
    }
    private record Data(Emitter[] emitters) {}

    private static final Data DATA;
    private static ShaderInstance shader;
    private static final RenderType TYPE;

    static {
        // A missing or malformed resource throws here, so class initialisation fails instead of
        // leaving DATA null.
        try (InputStream in = ValstraxWingFlames.class.getResourceAsStream("/assets/mhr/effects/valstrax/wing_layers.json")) {
            DATA = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Data.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax wing flame source layers", ex);
        }
        // The shader shard reads the field through a lambda, so this type can be built before
        // register has stored the shader.
        TYPE = m_173215_("mhr_valstrax_wing_flame", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, true,
            CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                .m_173290_(new RenderStateShard.TextureStateShard(ValstraxPixelTextures.resolve(new ResourceLocation("mhr", "textures/effect/valstrax/jet/flame_atlas.png")), false, false))
                .m_110685_(f_110139_).m_110687_(f_110115_).m_110661_(f_110110_).m_110691_(false));
    }

    private static final class Puff {
        float born, sizeX, sizeY, scalar, rotation, rate;
        int firstFrame;
        final Vector3f at = new Vector3f(), local = new Vector3f(), direction = new Vector3f();
    }
    /**
     * Deterministic pseudo-random value in [0, 1]; for seed 0 the sine argument is 78.233, giving
     * about 0.65, and equal seeds always give equal puffs.
     */
    private static float sample(float seed) {
        return 0.5f + 0.5f * (float) Math.sin(seed * 12.9898f + 78.233f);
    }
    private static final class State {
        float frame = -1f;
        /**
         * Four slots per emitter, so an emitter count above four would index past this array.
         */
        final Puff[][] puffs = new Puff[DATA.emitters.length][4];
        /**
         * Starting at -1 makes the first render treat each emitter's birth index as new and spawn
         * a puff.
         */
        final int[] births = new int[DATA.emitters.length];
        State() { Arrays.fill(births, -1); }
    }
    private static final EffectStateStore<ValstraxAssaultEntity, State> STATES = EntityEffectStates.create(64);
    private ValstraxWingFlames(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort,
                               Runnable setup, Runnable clear) { super(name, format, mode, size, crumbling, sort, setup, clear); }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            new ResourceLocation("mhr", "valstrax_wing_flame"), DefaultVertexFormat.f_85812_), instance -> shader = instance);
    }

    /**
     * Bone matrices in pose are indexed by the rig's boneIndex and map local points to offsets
     * from geometryOrigin.
     */
    static void render(ValstraxAssaultEntity entity, float partial, PoseStack stack, MultiBufferSource source, Matrix4f[] pose) {
        float power = entity.powerVisual(partial) * entity.bodyAlpha(partial);
        // A fully faded entity drops its state, so puffs start fresh when the effect returns.
        if (power < 0.001f) { STATES.remove(entity); return; }
        // When defer returns true the draw is queued, and this method runs again later with the
        // queued stack, buffer source and pose snapshot.
        if (EffectShaderCompatibility.defer(stack, pose, (queued, queuedSource, snapshot) ->
            render(entity, partial, queued, queuedSource, snapshot))) return;
        State state = STATES.acquire(entity, entity.m_9236_().m_46467_(), State::new);
        Vec3 origin = entity.geometryOrigin(partial);
        VertexConsumer out = source.m_6299_(TYPE);
        // The source clock runs three frames per tick; tick 10 at partial 0.5 gives 31.5.
        float sourceFrame = (entity.f_19797_ + partial) * 3f;
        for (int emitterIndex = 0; emitterIndex < DATA.emitters.length; emitterIndex++) {
            Emitter emitter = DATA.emitters[emitterIndex];
            Matrix4f bone = pose[ValstraxAssaultRig.INSTANCE.boneIndex(emitter.bone)];
            // The birth index changes once per interval; with interval 2, frame 31.5 gives birth
            // 15. If several intervals pass between renders only the latest birth is spawned.
            int birth = (int)Math.floor(sourceFrame / emitter.interval);
            if (state.births[emitterIndex] != birth) {
                state.births[emitterIndex] = birth;
                // Slots form a ring, so the new puff overwrites the one born count intervals
                // earlier; birth 15 with count 3 uses slot 0.
                int slot = Math.floorMod(birth, emitter.count);
                Puff puff = state.puffs[emitterIndex][slot];
                if (puff == null) state.puffs[emitterIndex][slot] = puff = new Puff();
                float seed = birth * 0.73f + emitterIndex * 2.39f;
                float unit = 4f;
                puff.sizeX = emitter.size + sample(seed + 1f);
                puff.sizeY = emitter.size + sample(seed + 2f);
                puff.scalar = sample(seed + 3f);
                // The roll is π plus up to 1.5 radians either way.
                puff.rotation = (float)Math.PI + (sample(seed + 4f) * 2f - 1f) * 1.5f;
                // Detached puffs start up to 12 atlas frames either side of the base frame.
                puff.firstFrame = emitter.firstFrame + (emitter.attached() ? 0 : Math.round((sample(seed + 5f) * 2f - 1f) * 12f));
                // The rate varies between zero and twice the base, floored at 0.1 so the life
                // computed below stays finite.
                puff.rate = Math.max(.1f, emitter.frameRate + (sample(seed + 6f) * 2f - 1f) * emitter.frameRate);
                // Offsets and the seeded spread are both scaled by four, with z negated.
                puff.local.set(emitter.offset[0] * unit, emitter.offset[1] * unit, -emitter.offset[2] * unit)
                    .add((float)Math.sin(seed) * emitter.range[0] * unit, (float)Math.cos(seed * 1.3f) * emitter.range[1] * unit, -(float)Math.cos(seed) * emitter.range[2] * unit);
                // at and direction keep the spawn-time world position and the bone's X axis,
                // positive for bones named with the L_ prefix and negative otherwise.
                bone.transformPosition(puff.at.set(puff.local)).add((float)origin.f_82479_, (float)origin.f_82480_, (float)origin.f_82481_);
                bone.transformDirection(puff.direction.set(emitter.bone.startsWith("L_") ? 1f : -1f, 0f, 0f)).normalize();
                // born is the start of the interval, so a puff may already be partly aged when
                // first drawn.
                puff.born = birth * emitter.interval;
            }
            for (int slot = 0; slot < emitter.count; slot++) {
                Puff puff = state.puffs[emitterIndex][slot];
                if (puff == null) continue;
                float age = sourceFrame - puff.born;
                // Life ends at whichever comes first: slot reuse after count intervals, or
                // reaching atlas frame 32 at this puff's rate. A u outside [0, 1) hides the puff.
                float life = Math.min(emitter.interval * emitter.count, (32 - puff.firstFrame) / puff.rate), u = age / life;
                if (u < 0f || u >= 1f) continue;
                Vector3f attached = bone.transformPosition(new Vector3f(puff.local)).add((float)origin.f_82479_, (float)origin.f_82480_, (float)origin.f_82481_);
                Vector3f direction = emitter.attached() ? bone.transformDirection(new Vector3f(emitter.bone.startsWith("L_") ? 1f : -1f, 0f, 0f)).normalize() : puff.direction;
                // Detached puffs start halfway between the spawn point and the current bone point,
                // then slide fully back to the spawn point by age 30.
                Vector3f at = emitter.attached() ? attached : new Vector3f(puff.at).lerp(attached, .5f * Math.max(0f, 1f - age / 30f));
                // Both kinds drift along the axis in proportion to age: attached ones by 4 and
                // detached ones by 3 per 60 frames, times 4 × MODEL_SCALE.
                at.fma((age / 60f) * (emitter.attached() ? 4 : 3) * 4f * ValstraxAssaultRig.MODEL_SCALE, direction);
                // growth is the sum of growth·decay^k over the age, a geometric series; decay 1
                // uses the linear form to avoid dividing by zero. Growth 0.1, decay 0.5 and age 2
                // give 0.15.
                float growth = emitter.decay == 1f ? age * emitter.growth : emitter.growth * (1f - (float)Math.pow(emitter.decay, age)) / (1f - emitter.decay);
                // The seeded scalar decays while the accumulated growth is added on top.
                float scalar = puff.scalar * (float)Math.pow(emitter.decay, age) + growth, sizeX = puff.sizeX * scalar * ValstraxEffectScale.SOURCE_TO_WORLD, sizeY = puff.sizeY * scalar * ValstraxEffectScale.SOURCE_TO_WORLD;
                // Alpha ramps in over two frames and out over the last four, scaled by power.
                float alpha = power * Math.min(1f, age / 2f) * Math.min(1f, (life - age) / 4f);
                // The atlas holds 32 cells in 8 columns by 4 rows; frame 13 is column 5, row 1, so
                // u spans 0.625–0.75 and v spans 0.25–0.5.
                int frame = Math.min(31, (int)(puff.firstFrame + age * puff.rate));
                stack.m_85836_();
                // The puff is placed at its offset from origin, turned by the value from
                // m_253208_, then rolled by its own rotation.
                stack.m_85837_(at.x - origin.f_82479_, at.y - origin.f_82480_, at.z - origin.f_82481_);
                stack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
                stack.m_252781_(Axis.f_252403_.m_252961_(puff.rotation));
                for (int vertex = 0; vertex < 4; vertex++) {
                    // Vertex order runs top-left, top-right, bottom-right, bottom-left; top
                    // corners take -sizeY and the next atlas row.
                    boolean right = vertex != 0 && vertex != 3, top = vertex < 2;
                    out.m_252986_(stack.m_85850_().m_252922_(), right ? sizeX : -sizeX, top ? -sizeY : sizeY, 0f)
                        .m_85950_(1f, 1f, 1f, alpha).m_7421_((frame % 8 + (right ? 1 : 0)) / 8f, (frame / 8 + (top ? 1 : 0)) / 4f)
                        .m_86008_(0).m_85969_(15728880).m_252939_(stack.m_85850_().m_252943_(), 0f, 1f, 0f).m_5752_();
                }
                stack.m_85849_();
            }
        }
        state.frame = sourceFrame;
    }
}
