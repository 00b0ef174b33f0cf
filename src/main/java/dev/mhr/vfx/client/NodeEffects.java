/*
 * Runs client-side skeleton-anchored visual effects for registered entity types. On each client
 * tick it samples every adapter's action, generation and age for each matching entity, compares
 * them with the previous sample, and from that creates emitters for event starts and particles for
 * timeline births, then prunes whatever has expired or lost its owner. At the AFTER_PARTICLES
 * render stage it sorts the live particles farthest first and draws them in up to three passes:
 * plain, bloom and distortion. All state lives in static maps and lists, and it is wiped whenever
 * the client level object changes. Each particle does one of three things: it stays at the
 * snapshot captured at birth, it follows the entity's live pose, or it switches to the frozen
 * snapshot its emitter captured when released.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.vfx.EffectAnchor;
import dev.mhr.vfx.LightningGeometry;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.NodeEffectTimeline;
import dev.mhr.vfx.NodeEmitterClock;
import dev.mhr.vfx.NodeEmitterMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered as a client-only event subscriber, so tick and render are called by the event bus,
 * and the private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class NodeEffects {
    /**
     * Bridge between one entity type and an effect profile. Ages returned by age are compared
     * against timeline ages, and the tick samples them with partial 0 while render uses the
     * frame's partial tick.
     */
    public interface Adapter<E extends Entity> {
        NodeEffectProfile profile();
        String action(E entity);
        float age(E entity, float partial);
        /**
         * Any change in this value is treated like an action change: owner-bound particles and all
         * of the channel's emitters are dropped.
         */
        long generation(E entity);
        SkeletonPose.WorldPose pose(E entity, float age);
        Matrix4f modelToEntity(E entity, float partial);
        default Matrix4f anchor(E entity, SkeletonPose.WorldPose pose, Matrix4f model, NodeEffectProfile.Event event, NodeEffectProfile.Layer layer) {
            return profile().anchor(pose, model, event, layer);
        }
        /**
         * emit clamps this to between 1 and the layer capacity. When it is below capacity, births
         * refused for being over the limit are counted as quality skips rather than drops.
         */
        default int layerParticleLimit(E entity, NodeEffectProfile.Layer layer) { return layer.capacity(); }
        /**
         * Start of the downward ground ray used by capture for ground events; the ray ends below
         * the point that groundPoint returns.
         */
        default Vec3 groundProbeStart(E entity, Vec3 point) { return point.m_82520_(0.0D, 0.25D, 0.0D); }
        default Vec3 groundPoint(E entity, NodeEffectProfile.Event event, Vec3 point) { return point; }
        /**
         * Ignored for layers with terrain selection, which always probe with Fluid.ANY so fluid
         * surfaces can be classified.
         */
        default ClipContext.Fluid groundFluid(E entity) { return ClipContext.Fluid.NONE; }
        /**
         * When true, an action change removes every particle of the entity and adapter, not only
         * owner-bound ones, and such particles are also removed once the entity is gone.
         */
        default boolean cancelOnChange() { return false; }
        /**
         * Decides whether a detected change is a fresh start, emitted from age 0, or joining an
         * action already in progress, emitted in restore mode.
         */
        default boolean firstFrame(E entity, float age) { return age <= 1.0F; }
    }

    /**
     * Channels per entity type. The insertion order of LinkedHashMap makes each entity's channels
     * run in registration order.
     */
    private static final Map<EntityType<?>, Map<String, Adapter<?>>> ADAPTERS = new HashMap<>();
    /**
     * Last sampled state per entity UUID and channel name; each tick compares against it to detect
     * changes and skipped time.
     */
    private static final Map<Channel, Cursor> CURSORS = new HashMap<>();
    private static final List<Particle> PARTICLES = new ArrayList<>();
    private static final Map<EmitterKey, Emitter> EMITTERS = new HashMap<>();
    /**
     * Birth counts keyed by "profileId/binding"; a TreeMap keeps diagnostics output sorted.
     */
    private static final Map<String, Integer> BIRTHS = new TreeMap<>();
    /**
     * Pose cache per entity, adapter and age, cleared at the start of each tick and each render.
     * Identity maps keep distinct entity or adapter objects apart even if they compare equal.
     */
    private static final Map<Entity, Map<Adapter<Entity>, Map<Float, SkeletonPose.WorldPose>>> POSES = new IdentityHashMap<>();
    /**
     * world holds the last client level seen and is compared by reference; the counters hold
     * totals of refused emitters or particles, geometry over budget, and quality-limited births.
     */
    private static Object world; private static long dropped; private static long geometryDropped;
    private static long qualitySkipped;
    /**
     * Shared cap applied separately to the number of emitters and to the number of particles.
     */
    private static final int LIMIT = 2048;

    /**
     * Registers under the default channel name "action"; registering the same channel again
     * replaces the earlier adapter.
     */
    public static <E extends Entity> void register(EntityType<E> type, Adapter<E> adapter) {
        register(type, "action", adapter);
    }
    public static <E extends Entity> void register(EntityType<E> type, String channel, Adapter<E> adapter) {
        ADAPTERS.computeIfAbsent(type, ignored -> new LinkedHashMap<>()).put(channel, adapter);
    }

    private record Channel(UUID entity, String name) {}
    /**
     * Snapshot of one channel at one tick; time is the tick's game time, so gaps between samples
     * can be measured.
     */
    private record Cursor(Entity entity, String action, long generation, float age, double time) {}
    /**
     * Identifies one emission of one layer. Repeated reports of the same event start, cycle and
     * layer map to one emitter, and a new generation or action gives a new key.
     */
    private record EmitterKey(Entity entity, Adapter<Entity> adapter, String action, long generation, String event, long cycle, String effect, String layer) {}
    /**
     * Snapshots taken at one moment: the anchor, plus the lightning endpoint and dynamics target
     * when the layer defines them, otherwise null.
     */
    private record Captured(EffectAnchor.Snapshot anchor, EffectAnchor.Snapshot endpoint, EffectAnchor.Snapshot target) {}
    /**
     * Pending release point for an unparenting event. frozen is set once when the clock releases,
     * missed marks a release that could not be sampled, and lastBirth is the last age at which the
     * layer can still give births.
     */
    private static final class Emitter {
        final EmitterKey key; final NodeEffectProfile.Event event; final NodeEffectProfile.Layer layer; final NodeEmitterClock clock; final float lastBirth;
        Captured frozen; double releasedAt; boolean missed;
        Emitter(EmitterKey key, NodeEffectProfile.Event event, NodeEffectProfile.Layer layer, NodeEmitterClock clock, float lastBirth) {
            this.key=key; this.event=event; this.layer=layer; this.clock=clock; this.lastBirth=lastBirth;
        }
    }
    /**
     * One live particle. started is the game time of birth, sx and sy scale the layer size by the
     * anchor's basis, offset is the emitter-shape offset fixed by seed, and emitter is non-null
     * only for events with unparent_after.
     */
    private record Particle(Entity entity, Adapter<Entity> adapter, String action, long generation, NodeEffectTimeline.Birth birth, double started, EffectAnchor.Snapshot anchor, float sx, float sy, EffectAnchor.Snapshot endpoint, long seed, Vector3f offset, Emitter emitter) {}

    private static boolean released(Particle particle) { return particle.emitter != null && particle.emitter.frozen != null; }
    /**
     * Owner-bound particles are removed when their channel changes: tied_event layers always are,
     * and following layers are until their emitter releases them.
     */
    private static boolean ownerBound(Particle particle) {
        return particle.birth.layer().tied_event() || (particle.birth.layer().follow() && !released(particle));
    }

    /**
     * Returns a snapshot of counters. BIRTHS is copied so later ticks do not change the returned
     * value, and "geometry" counts live particles by layer kind.
     */
    public static Map<String, Object> diagnostics() {
        return Map.of(
            "active", PARTICLES.size(), "tracked", CURSORS.size(), "providers", EMITTERS.size(),
            "births", new TreeMap<>(BIRTHS), "dropped", dropped, "geometry_dropped", geometryDropped,
            "quality_skipped", qualitySkipped,
            "geometry", PARTICLES.stream().collect(Collectors.groupingBy(p -> p.birth.layer().kind(), Collectors.counting())));
    }
    private static void clear() { PARTICLES.clear(); EMITTERS.clear(); CURSORS.clear(); BIRTHS.clear(); POSES.clear(); dropped = 0; geometryDropped = 0; qualitySkipped = 0; }

    /**
     * Memoizes adapter.pose so that particles sharing an entity, adapter and age compute the
     * skeleton once per tick or frame. Float keys match only on exactly equal ages.
     */
    private static SkeletonPose.WorldPose pose(Adapter<Entity> adapter, Entity entity, float age) {
        return POSES.computeIfAbsent(entity, e -> new IdentityHashMap<>()).computeIfAbsent(adapter, a -> new HashMap<>()).computeIfAbsent(age, a -> adapter.pose(entity, a));
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The reset runs before the null check, so leaving a world drops all effects and counters,
        // and no stale entity is carried into the next level.
        if (world != mc.f_91073_) { clear(); world = mc.f_91073_; }
        // While paused, state is kept as it is. The next tick then sees a time gap over 1.001 and
        // takes the restore path.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        double now = mc.f_91073_.m_46467_();
        // present collects the UUIDs seen this tick for the pruning below; the pose cache is reset
        // so poses sampled on an earlier tick are not reused.
        HashSet<UUID> present = new HashSet<>(); POSES.clear();
        // Expires by life in game ticks; for example, with started 100 and life 20 the particle is
        // removed once now reaches 120.
        PARTICLES.removeIf(p -> now - p.started >= p.birth.layer().life());
        for (Entity entity : mc.f_91073_.m_104735_()) {
            Map<String, Adapter<?>> channels = ADAPTERS.get(entity.m_6095_());
            // Skips entity types with no adapters and entities whose m_213877_ is true; skipped
            // entities are not marked present.
            if (channels == null || entity.m_213877_()) continue;
            UUID id = entity.m_20148_(); present.add(id);
            for (var channel : channels.entrySet()) {
                Adapter<Entity> adapter = (Adapter<Entity>) channel.getValue();
                String action = adapter.action(entity); long generation = adapter.generation(entity); float age = adapter.age(entity, 0.0F);
                // put returns the previous cursor, so old is null only on the channel's first
                // sample.
                Cursor old = CURSORS.put(new Channel(id, channel.getKey()), new Cursor(entity, action, generation, age, now));
                // A change is a new channel, a different entity object under the same UUID, a new
                // generation, a new action, or an age that went backwards, as when an action is
                // replayed.
                boolean changed = old == null || old.entity != entity || old.generation != generation || !old.action.equals(action) || age < old.age;
                boolean fresh = adapter.firstFrame(entity, age);
                // A changed channel restores unless it is on its first frame. An unchanged one
                // restores when age jumped more than 40 or more than 1.001 game ticks passed since
                // the last sample; for example, old.time 100 and now 102 gives a gap of 2 and
                // restores.
                boolean restore = changed ? !fresh : age - old.age > 40.0F || now - old.time > 1.001D;
                // On change, owner-bound particles of this channel go (or all of them under
                // cancelOnChange) along with all its emitters, so stale release points cannot
                // freeze new particles.
                if (changed) { PARTICLES.removeIf(p -> p.entity == entity && p.adapter == adapter && (ownerBound(p) || adapter.cancelOnChange())); EMITTERS.keySet().removeIf(k -> k.entity == entity && k.adapter == adapter); }
                // A changed window starts at -0.001 so that starts and births at age 0 fall inside
                // it, and its start time is taken as one tick ago.
                float from = changed ? -0.001F : old.age; double fromTime = changed ? now - 1.0D : old.time;
                // Emitters are only created and released on continuous ticks. On a skipped
                // stretch, pending emitters are marked missed, because their release moment cannot
                // be placed.
                if (!restore) providers(entity, adapter, action, generation, from, age, fromTime, now);
                else for (Emitter emitter : EMITTERS.values()) if (emitter.key.entity == entity && emitter.key.adapter == adapter && emitter.frozen == null) emitter.missed = true;
                // Fresh changes emit the whole window from age 0. Other changes replay only what
                // could still be alive, from restoreFrom.
                if (changed) {
                    if (fresh) emit(entity, adapter, action, generation, -0.001F, age, now, false);
                    else emit(entity, adapter, action, generation, restoreFrom(adapter.profile(), age), age, now, true);
                } else if (age > old.age) {
                    // An unchanged restore starts at the later of old.age and restoreFrom, so
                    // births already emitted before the gap are not repeated. If age did not
                    // advance, nothing is emitted.
                    if (restore) emit(entity, adapter, action, generation, Math.max(old.age, restoreFrom(adapter.profile(), age)), age, now, true);
                    else emit(entity, adapter, action, generation, old.age, age, now, false);
                }
            }
        }
        // Drops the cursors of entities not seen this tick, so a returning entity counts as
        // changed.
        CURSORS.keySet().removeIf(k -> !present.contains(k.entity()));
        // Particles of cancelOnChange adapters die as soon as their entity is absent or flagged by
        // m_213877_.
        PARTICLES.removeIf(p -> p.adapter.cancelOnChange() && (!present.contains(p.entity.m_20148_()) || p.entity.m_213877_()));
        // Removes following particles whose emitter missed its release, and any particle that
        // NodeEffectTimeline says has outlived its owner, given the current age, whether the owner
        // is alive, whether the same action and generation still run, and whether the particle was
        // released.
        PARTICLES.removeIf(p -> (p.emitter != null && p.emitter.missed && p.birth.layer().follow())
            || NodeEffectTimeline.ownerExpired(p.birth, p.adapter.profile().action(p.action), p.adapter.age(p.entity, 0.0F),
            present.contains(p.entity.m_20148_()) && !p.entity.m_213877_(), p.adapter.generation(p.entity) == p.generation && p.adapter.action(p.entity).equals(p.action), released(p)));
        // Identity set of the emitters still referenced by a surviving particle.
        Set<Emitter> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Particle p : PARTICLES) if (p.emitter != null) live.add(p.emitter);
        // An emitter is kept while its entity is present and the owner's age has not passed
        // lastBirth, so later births can still find it. After that it goes once it is frozen,
        // missed, or unused by any particle.
        EMITTERS.values().removeIf(emitter -> !present.contains(emitter.key.entity.m_20148_()) || emitter.key.entity.m_213877_()
            || (emitter.key.adapter.age(emitter.key.entity, 0.0F) > emitter.lastBirth
            && (emitter.frozen != null || emitter.missed || !live.contains(emitter))));
    }

    /**
     * Keys use the event and layer ids, not the objects, so equal ids from different profile
     * instances share an emitter.
     */
    private static EmitterKey key(Entity entity, Adapter<Entity> adapter, String action, long generation, NodeEffectProfile.Event event, long cycle, String effect, NodeEffectProfile.Layer layer) {
        return new EmitterKey(entity, adapter, action, generation, event.id(), cycle, effect, layer.id());
    }
    /**
     * In two steps: it creates emitters for the event starts inside the window, then tries to
     * release every pending emitter of this channel. The game time of a start is interpolated from
     * its age fraction; if fraction returns 0.25 with fromTime 99 and now 100, the clock starts at
     * 99.25.
     */
    private static void providers(Entity entity, Adapter<Entity> adapter, String action, long generation, float from, float to, double fromTime, double now) {
        NodeEffectProfile profile = adapter.profile(); NodeEffectProfile.Action definition = profile.action(action);
        if (definition == null) return;
        for (NodeEffectTimeline.Start start : NodeEffectTimeline.startsBetween(profile, action, from, to)) {
            float fraction = NodeEmitterClock.fraction(from, to, start.age());
            NodeEmitterClock clock = new NodeEmitterClock(start.age(), fromTime + (now - fromTime) * fraction, start.event().unparent_after(), start.event().unparent_motion_clock());
            for (String effect : start.event().effects()) for (NodeEffectProfile.Layer layer : profile.effect(effect).layers()) {
                // Emitters over LIMIT are counted as dropped. Births of an unparenting event
                // without an emitter are later skipped in emit.
                if (EMITTERS.size() >= LIMIT) { dropped++; continue; }
                EmitterKey key = key(entity, adapter, action, generation, start.event(), start.cycle(), effect, layer);
                // putIfAbsent keeps the first emitter and its clock when the same start is
                // reported by overlapping windows.
                EMITTERS.putIfAbsent(key, new Emitter(key, start.event(), layer, clock, NodeEffectTimeline.lastBirth(start.event(), layer, definition, start.cycle())));
            }
        }
        for (Emitter emitter : EMITTERS.values()) if (emitter.key.entity == entity && emitter.key.adapter == adapter && emitter.frozen == null && !emitter.missed) {
            NodeEmitterClock.Sample sample;
            // An IllegalArgumentException from release marks the emitter missed instead of
            // aborting the tick; a null sample means the release point is not in this window yet.
            try { sample = emitter.clock.release(from, to, fromTime, now); } catch (IllegalArgumentException missed) { emitter.missed = true; continue; }
            if (sample == null) continue;
            emitter.frozen = capture(entity, adapter, emitter.event, emitter.layer, sample.age(), sample.partial());
            emitter.releasedAt = fromTime + (now - fromTime) * sample.partial();
            // capture returns null when the ground ray misses or the terrain is rejected, and such
            // an emitter is marked missed so its particles are pruned.
            if (emitter.frozen == null) emitter.missed = true;
        }
    }

    /**
     * Builds the anchor matrix from the cached pose and model transform, optionally snaps it to
     * the ground and filters by terrain, then captures the lightning endpoint and dynamics target.
     * Each is detached against the entity origin at this partial tick.
     */
    private static Captured capture(Entity entity, Adapter<Entity> adapter, NodeEffectProfile.Event event, NodeEffectProfile.Layer layer, float age, float partial) {
        SkeletonPose.WorldPose pose = pose(adapter, entity, age); Matrix4f model = adapter.modelToEntity(entity, partial);
        NodeEffectProfile profile = adapter.profile(); Matrix4f m = adapter.anchor(entity, pose, model, event, layer); Vec3 origin = entity.m_20318_(partial);
        if (event.ground()) {
            // The point to probe is the entity origin plus the anchor's translation column (m30,
            // m31, m32); the adapter may move it.
            Vec3 point = adapter.groundPoint(entity, event, origin.m_82520_(m.m30(), m.m31(), m.m32()));
            // The ray is blocked by block colliders; layers with terrain selection also stop on
            // any fluid, so water and lava surfaces can be classified.
            BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(adapter.groundProbeStart(entity, point), point.m_82520_(0.0D, -8.0D, 0.0D),
                ClipContext.Block.COLLIDER, layer.terrainSelected() ? ClipContext.Fluid.ANY : adapter.groundFluid(entity), entity));
            if (hit.m_6662_() == HitResult.Type.MISS) return null;
            // The hit position, lifted by 0.015 so flat effects sit just above the surface,
            // becomes the anchor translation relative to the entity origin.
            Vec3 local = hit.m_82450_().m_82520_(0.0D, 0.015D, 0.0D).m_82546_(origin);
            m.setTranslation((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_);
        }
        // Terrain is classified at the final anchor position, after any ground snapping.
        if (layer.terrainSelected() && !layer.acceptsSurface(terrain(entity, origin.m_82520_(m.m30(), m.m31(), m.m32())))) return null;
        EffectAnchor.Snapshot endpoint = null, target = null; NodeEffectProfile.Lightning arc = layer.lightning();
        // The endpoint is only captured when end_node is non-blank, and it applies end_offset in
        // the end node's own frame.
        if (arc != null && arc.end_node() != null && !arc.end_node().isBlank()) { Matrix4f e = profile.nodeAnchor(pose, model, arc.end_node()); e.translate(arc.end_offset()[0], arc.end_offset()[1], arc.end_offset()[2]); endpoint = EffectAnchor.detach(origin, e); }
        NodeEffectProfile.Dynamics dynamics = layer.dynamics(); if (dynamics != null && !dynamics.targetNode(event).isBlank()) { Matrix4f e = profile.nodeAnchor(pose, model, dynamics.targetNode(event)); e.translate(dynamics.offset()[0], dynamics.offset()[1], dynamics.offset()[2]); target = EffectAnchor.detach(origin, e); }
        return new Captured(EffectAnchor.detach(origin, m), endpoint, target);
    }

    /**
     * Earliest age whose births could still be alive: the current age minus the longest life among
     * following layers of any effect. For example, age 50 and longest life 30 give 20, while age
     * 10 clamps to -0.001.
     */
    private static float restoreFrom(NodeEffectProfile profile, float age) {
        float life = 0.0F; for (NodeEffectProfile.Effect effect : profile.effects().values()) for (NodeEffectProfile.Layer layer : effect.layers()) if (layer.follow()) life = Math.max(life, layer.life());
        return Math.max(-0.001F, age - life);
    }

    /**
     * Walks the age window in steps of at most 1 so that each timeline query covers a short span;
     * for example, 2.5 to 5 is queried as 2.5–3.5, 3.5–4.5 and 4.5–5.
     */
    private static void emit(Entity entity, Adapter<Entity> adapter, String action, long generation, float from, float to, double now, boolean restore) {
        for (float cursor = from; cursor < to;) {
            float until = Math.min(to, cursor + 1.0F);
            for (NodeEffectTimeline.Birth birth : NodeEffectTimeline.between(adapter.profile(), action, cursor, until)) {
                // Restore only recreates following layers of events whose mode is "range"; other
                // births in a skipped stretch are not replayed.
                NodeEffectProfile.Layer layer = birth.layer(); if (restore && (!layer.follow() || !birth.event().mode().equals("range"))) continue;
                float t = restore ? 1.0F : NodeEmitterClock.fraction(from, to, birth.age());
                // Normal births are placed inside the last tick by their fraction t. Restored ones
                // are backdated by age, so now 200, to 50 and birth age 35 give started 185.
                double started = restore ? now - (to - birth.age()) : now - 1.0D + t;
                // Backdated births whose life has already run out are skipped.
                if (now - started >= layer.life()) continue;
                Emitter emitter = birth.event().unparent_after() == null ? null
                    : EMITTERS.get(key(entity, adapter, action, generation, birth.event(), birth.cycle(), birth.effect(), layer));
                // Births of unparenting events need a live emitter; if it is missing or missed,
                // the birth is skipped.
                if (birth.event().unparent_after() != null && (emitter == null || emitter.missed)) continue;
                // Births at or after the emitter's release use its frozen snapshot; earlier ones
                // capture the anchor at the birth age, or at the current age on restore.
                Captured captured = emitter != null && emitter.frozen != null && started >= emitter.releasedAt ? emitter.frozen
                    : capture(entity, adapter, birth.event(), layer, restore ? to : birth.age(), t);
                if (captured == null) continue;
                // Only the basis columns of this matrix are used below, to get the particle's
                // scale.
                Matrix4f m = captured.anchor.relativeTo(captured.anchor.position(), new Matrix4f());
                // Counts the live particles of the same entity, adapter, generation, event, effect
                // and layer to enforce the per-layer share.
                long count = PARTICLES.stream().filter(p -> p.entity == entity && p.adapter == adapter && p.generation == generation
                    && p.birth.event().id().equals(birth.event().id()) && p.birth.effect().equals(birth.effect())
                    && p.birth.layer().id().equals(layer.id())).count();
                int share = Math.max(1, Math.min(layer.capacity(), adapter.layerParticleLimit(entity, layer)));
                // A share below capacity comes from the adapter's limit, so refusals count as
                // quality skips; otherwise they count as drops.
                if (count >= share) { if (share < layer.capacity()) qualitySkipped++; else dropped++; continue; }
                if (PARTICLES.size() >= LIMIT) { dropped++; continue; }
                // The anchor's basis length divided by the profile's basis scale gives the size
                // factor; for example, a column length of 2 with a basisScale of 2 gives 1.
                float sx = m.getColumn(0, new Vector3f()).length() / adapter.profile().basisScale();
                float sy = m.getColumn(1, new Vector3f()).length() / adapter.profile().basisScale();
                // Mixes the entity UUID, generation, cycle, birth ordinal, event id and layer id,
                // so the same birth always gets the same random look.
                long seed = LightningGeometry.mix(entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits()
                    ^ generation ^ birth.cycle() ^ ((long) birth.ordinal()) << 32 ^ birth.event().id().hashCode() ^ layer.id().hashCode());
                Particle particle = new Particle(entity, adapter, action, generation, birth, started, captured.anchor, sx, sy, captured.endpoint, seed, NodeGeometryRenderer.emitter(layer.emitter(), seed), emitter);
                PARTICLES.add(particle); String key = adapter.profile().id() + "/" + birth.event().binding(); BIRTHS.merge(key, 1, Integer::sum);
                // Setting the system property mhr.vfx.audit to true prints one line per birth to
                // standard output.
                if (Boolean.getBoolean("mhr.vfx.audit")) System.out.println("MHR_VFX_BIRTH profile=" + adapter.profile().id()
                    + " action=" + action + " binding=" + birth.event().binding() + " layer=" + layer.id()
                    + " age=" + birth.age() + " follow=" + layer.follow() + " position=" + particle.anchor.position());
            }
            cursor = until;
        }
    }

    /**
     * Classifies the block 0.05 below the point. The first fluid tag gives "06_magma"; the second
     * gives deep or shallow water depending on whether the block below has the same fluid tag. A
     * block tag and three blocks give "04_ice", the other block tag gives "05_sand", and anything
     * else gives "01_soil".
     */
    private static String terrain(Entity entity, Vec3 point) {
        BlockPos position = BlockPos.m_274446_(point.m_82520_(0.0D, -0.05D, 0.0D)); Level level = entity.m_9236_();
        FluidState fluid = level.m_6425_(position);
        if (fluid.m_205070_(FluidTags.f_13132_)) return "06_magma";
        if (fluid.m_205070_(FluidTags.f_13131_)) return level.m_6425_(position.m_7495_()).m_205070_(FluidTags.f_13131_) ? "02_deepwater" : "03_shallowwater";
        BlockState block = level.m_8055_(position);
        if (block.m_204336_(BlockTags.f_13029_)) return "05_sand";
        if (block.m_204336_(BlockTags.f_13047_) || block.m_60713_(Blocks.f_50125_) || block.m_60713_(Blocks.f_50127_) || block.m_60713_(Blocks.f_152499_)) return "04_ice";
        return "01_soil";
    }

    /**
     * Returns a camera-relative anchor. Non-following and ground particles use their birth
     * snapshot, released ones use the emitter's frozen snapshot, and the rest use the live pose at
     * the interpolated age, shifted by the entity's interpolated position minus the camera.
     */
    private static Matrix4f anchor(Particle p, float partial, Vec3 camera) {
        if (!p.birth.layer().follow() || p.birth.event().ground()) return p.anchor.relativeTo(camera, new Matrix4f());
        if (released(p)) return p.emitter.frozen.anchor.relativeTo(camera, new Matrix4f());
        Matrix4f m = p.adapter.anchor(p.entity, pose(p.adapter, p.entity, p.adapter.age(p.entity, partial)),
            p.adapter.modelToEntity(p.entity, partial), p.birth.event(), p.birth.layer());
        Vec3 origin = p.entity.m_20318_(partial).m_82546_(camera);
        return m.m30(m.m30() + (float) origin.f_82479_).m31(m.m31() + (float) origin.f_82480_).m32(m.m32() + (float) origin.f_82481_);
    }

    /**
     * Same choice as anchor for the lightning endpoint, except that ground events with follow
     * still track the live end node. Null means the particle has no endpoint.
     */
    private static Vector3f endpoint(Particle particle, float partial, Vec3 camera) {
        if (particle.endpoint == null) return null;
        if (!particle.birth.layer().follow()) return particle.endpoint.relativeTo(camera, new Matrix4f()).getTranslation(new Vector3f());
        if (released(particle)) return particle.emitter.frozen.endpoint.relativeTo(camera, new Matrix4f()).getTranslation(new Vector3f());
        NodeEffectProfile.Lightning arc = particle.birth.layer().lightning();
        Matrix4f matrix = particle.adapter.profile().nodeAnchor(pose(particle.adapter, particle.entity, particle.adapter.age(particle.entity, partial)),
            particle.adapter.modelToEntity(particle.entity, partial), arc.end_node());
        matrix.translate(arc.end_offset()[0], arc.end_offset()[1], arc.end_offset()[2]);
        Vec3 origin = particle.entity.m_20318_(partial).m_82546_(camera);
        return matrix.getTranslation(new Vector3f()).add((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // The render is skipped if tick has not yet reset state for a new level, so particles of a
        // previous world are never drawn.
        if (mc.f_91073_ == null || world != mc.f_91073_ || PARTICLES.isEmpty()) return;
        Vec3 camera = event.getCamera().m_90583_(); float partial = event.getPartialTick();
        // Render time includes the partial tick, so particle ages advance smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + (double) partial;
        // If the shader-compatibility hook accepts the work, it runs renderParticles later with
        // its own stack and buffers, and nothing is drawn here.
        if (EffectShaderCompatibility.defer(event.getPoseStack(), (stack, buffers) ->
            renderParticles(camera, partial, now, stack, buffers))) return;
        renderParticles(camera, partial, now, event.getPoseStack(), mc.m_91269_().m_110104_());
    }

    private static void renderParticles(Vec3 camera, float partial, double now, PoseStack stack, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        // The pose cache is reset because render ages include the partial tick and differ from
        // those of the tick.
        POSES.clear(); HashSet<RenderType> types = new HashSet<>();
        NodeGeometryRenderer.Budget budget = new NodeGeometryRenderer.Budget();
        ArrayList<Particle> ordered = new ArrayList<>(PARTICLES);
        // Farthest-first order by distance from the birth anchor to the camera, so translucent
        // quads blend over those behind them.
        ordered.sort(Comparator.comparingDouble((Particle particle) -> particle.anchor.position().m_82557_(camera)).reversed());
        boolean distortion = ordered.stream().anyMatch(particle -> {
            NodeEffectProfile.Appearance appearance = particle.adapter.profile()
                .appearance(particle.birth.effect(), particle.birth.layer().id());
            return appearance != null && appearance.distortion() != null;
        });
        // Collects effects that have any layer using electric_core or bloom; every layer of such
        // an effect then goes to the bloom pass.
        HashSet<String> ballEffects = new HashSet<>();
        for (Particle p : ordered) {
            NodeEffectProfile.Appearance appearance = p.adapter.profile()
                .appearance(p.birth.effect(), p.birth.layer().id());
            if (appearance != null && ("electric_core".equals(appearance.material()) || appearance.bloom()))
                ballEffects.add(p.birth.effect());
        }
        boolean bloom = !ballEffects.isEmpty();
        // Pass layout: only pass 0 with neither feature; 0 and 1 with bloom only (bloom in 1) or
        // distortion only (distortion in 1); 0, 1 and 2 with both.
        int ballPass = bloom ? 1 : -1, distortionPass = bloom ? 2 : 1;
        for (int pass = 0; pass < (distortion ? distortionPass + 1 : bloom ? 2 : 1); pass++) {
            // Flushing before each later pass draws the earlier pass's buffers before the bloom or
            // distortion setup changes the target.
            if (pass > 0) { flush(buffers, types); types.clear(); }
        if (bloom && pass == ballPass) SourceBallBloom.begin();
        if (pass == distortionPass) {
            // Bloom is finished before the distortion capture, so the refracted pass can see the
            // bloomed image.
            if (bloom) SourceBallBloom.finish();
            SourceDistortion.capture();
        }
        for (Particle p : ordered) {
            NodeEffectProfile.Appearance appearance = p.adapter.profile()
                .appearance(p.birth.effect(), p.birth.layer().id());
            boolean refracted = appearance != null && appearance.distortion() != null;
            // Distortion takes priority over bloom for a particle whose appearance has both.
            int particlePass = refracted ? distortionPass : bloom && ballEffects.contains(p.birth.effect())
                ? ballPass : 0;
            if (particlePass != pass) continue;
            float age = (float) (now - p.started); NodeEffectProfile.Layer layer = p.birth.layer();
            // Color alpha multiplies the layer's alpha curve, and invisible particles are skipped
            // before any matrix work.
            float[] particleColor = layer.color(); float alpha = layer.alpha(age) * particleColor[3]; if (alpha <= 0) continue;
            Matrix4f m = anchor(p, partial, camera);
            Vector3f velocity = new Vector3f(layer.velocity()), right = m.getColumn(0, new Vector3f()).normalize(),
                up = m.getColumn(1, new Vector3f()).normalize(), forward = m.getColumn(2, new Vector3f()).normalize();
            // Distance travelled under drag d is the geometric sum (1 - d^age)/(1 - d); for
            // example, d 0.5 at age 2 gives 1.5. When d is 1 it reduces to age.
            float travel = Math.abs(layer.drag() - 1) < 1e-05 ? age : (float) ((1.0D - Math.pow(layer.drag(), age)) / (1.0F - layer.drag()));
            Vector3f shift = right.mul(velocity.x * travel).add(up.mul(velocity.y * travel))
                .add(forward.mul(velocity.z * travel));
            // Gravity adds 0.5·g·age²; for example, g -0.04 at age 10 drops the particle by 2.
            shift.y += 0.5F * layer.gravity() * age * age;
            // Removing the basis scale lets geometry and emitter offsets be expressed in profile
            // units.
            Matrix4f geometryFrame = new Matrix4f(m).scale(1.0F / p.adapter.profile().basisScale());
            Vector3f emitterOffset = new Vector3f(p.offset);
            if (layer.emitter() != null && layer.emitter().path() != null) {
                // The path runs once over the particle's life, unless node_cycle_ticks loops it
                // with a seeded phase offset. For example, age 15, cycle 10 and a random value of
                // 0.7 give a phase of 2.2 and a progress of about 0.2.
                float progress = age / layer.life();
                if (appearance != null && appearance.node_cycle_ticks() > 0.0F) {
                    float phase = age / appearance.node_cycle_ticks()
                        + new SplittableRandom(p.seed).nextFloat();
                    progress = phase - (float) Math.floor(phase);
                }
                NodeEmitterMath.PathSample pathSample = NodeEmitterMath.path(layer.emitter().path(), progress, p.seed);
                emitterOffset.set(pathSample.offset());
                particleColor = pathSample.color(); alpha *= particleColor[3];
            }
            // The emitter offset is rotated and scaled by the frame, not translated.
            shift.add(geometryFrame.transformDirection(emitterOffset));
            NodeEffectProfile.Dynamics dynamics = layer.dynamics();
            if (dynamics != null) {
                // The low 16 bits of the seed give a phase between 0 and about 6.55, which
                // desynchronizes the noise and blinking of different particles.
                float seedPhase = (p.seed & 0xFFFFL) * 0.0001F;
                // remaining decays as exp(-attraction·age); attraction 0.1 at age 10 leaves about
                // 0.37, so the particle has moved about 63% of the way toward the target.
                float remaining = (float) Math.exp(-dynamics.attraction() * age);
                String targetNode = dynamics.targetNode(p.birth.event());
                if (dynamics.attraction() > 0.0F && !targetNode.isBlank()) {
                    Vector3f destination;
                    if (released(p) && p.emitter.frozen.target != null)
                        destination = p.emitter.frozen.target.relativeTo(camera, new Matrix4f())
                            .getTranslation(new Vector3f());
                    else {
                        Matrix4f target = p.adapter.profile().nodeAnchor(pose(p.adapter, p.entity,
                            p.adapter.age(p.entity, partial)), p.adapter.modelToEntity(p.entity, partial), targetNode);
                        float[] offset = dynamics.offset(); target.translate(offset[0], offset[1], offset[2]);
                        Vec3 origin = p.entity.m_20318_(partial).m_82546_(camera);
                        destination = target.getTranslation(new Vector3f())
                            .add((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
                    }
                    // The vector from the particle's current displaced position to the target, of
                    // which the fraction 1 - remaining is added.
                    Vector3f toward = destination.sub(m.m30() + shift.x, m.m31() + shift.y, m.m32() + shift.z);
                    shift.fma(1.0F - remaining, toward);
                }
                float oscillation = age * dynamics.noise_frequency() * (float) (Math.PI * 2.0D) + seedPhase;
                // Noise fades along with remaining, so attracted particles settle as they arrive.
                float spread = dynamics.noise_amplitude() * remaining;
                shift.add((float) Math.sin(oscillation) * spread, (float) Math.sin(oscillation * 1.31D + 2.0D) * spread * 0.5F,
                    (float) Math.cos(oscillation * 0.83D) * spread);
                // Blinking scales alpha between blink_min and blink_max on a sine wave.
                alpha *= dynamics.blink_min() + (dynamics.blink_max() - dynamics.blink_min()) * (0.5F
                    + 0.5F * (float) Math.sin(age * dynamics.blink_frequency() * Math.PI * 2.0D + seedPhase));
            }
            // Size is the layer size plus linear growth, times decay^age and the anchor scale,
            // clamped to between 0.001 and 64 on each axis.
            float growth = (float) Math.pow(layer.decay(), age);
            float w = Math.max(0.001F, Math.min(64.0F, (layer.size()[0] + layer.growth() * age) * growth * p.sx)),
                h = Math.max(0.001F, Math.min(64.0F, (layer.size()[1] + layer.growth() * age) * growth * p.sy));
            if (appearance != null && appearance.scale_accumulate()) {
                w = Math.max(0.001F, Math.min(64.0F, w * appearance.meshScale(0, age)));
                h = Math.max(0.001F, Math.min(64.0F, h * appearance.meshScale(1, age)));
            }
            // For example, frame_rate 0.5 at age 9 gives index 4. With 3 frames, repeat_frames
            // wraps it to 1; otherwise it is clamped to the last frame, 2.
            int frameIndex = (int) (age * layer.frame_rate());
            if (appearance != null && appearance.repeat_frames())
                frameIndex = Math.floorMod(frameIndex, layer.frames().size());
            NodeEffectProfile.Frame frame = layer.frames().get(Math.min(layer.frames().size() - 1, frameIndex)); float[] uv = frame.uv();
            // Non-sprite layers carry the shift in the frame's translation and are drawn by
            // NodeGeometryRenderer, which also draws against the shared vertex budget.
            if (!layer.kind().equals("sprite")) {
                geometryFrame.m30(geometryFrame.m30() + shift.x).m31(geometryFrame.m31() + shift.y)
                    .m32(geometryFrame.m32() + shift.z);
                NodeGeometryRenderer.render(layer, frame, geometryFrame, endpoint(p, partial, camera),
                    new Vector3f(), age, p.seed, alpha, stack, buffers, types, budget, appearance);
                // Each refracted piece is flushed at once, so the next refracted draw samples a
                // capture that includes it.
                if (refracted) { flush(buffers, types); types.clear(); }
                continue;
            }
            // A sprite costs four vertices of the shared budget and is skipped when the budget is
            // spent.
            if (!budget.take(4)) continue;
            RenderType type = refracted
                ? SourceDistortion.material(frame.texture(), appearance.distortion())
                : appearance != null && ZinogreGlowMaterial.accepts(appearance.material())
                    ? ZinogreGlowMaterial.get(frame.texture(), appearance.material())
                    : EffectRenderTypes.get(new ResourceLocation(frame.texture()),
                        layer.pixelated() ? (layer.additive() ? EffectRenderTypes.Material.PIXEL_GLOW : EffectRenderTypes.Material.PIXEL_SMOKE)
                            : (layer.additive() ? EffectRenderTypes.Material.SOURCE_GLOW : EffectRenderTypes.Material.SOURCE_SMOKE));
            types.add(type);
            // The quad is placed at the anchor plus shift, then rotated before the optional roll.
            stack.m_85836_(); stack.m_252880_(m.m30() + shift.x, m.m31() + shift.y, m.m32() + shift.z);
            stack.m_252781_(mc.m_91290_().m_253208_());
            if (appearance != null) {
                // Roll is a base angle, plus a seeded fraction of roll_range that stays fixed for
                // the particle, plus angular_velocity[2] times age.
                float roll = appearance.roll()
                    + appearance.roll_range() * new SplittableRandom(p.seed).nextFloat()
                    + appearance.angular_velocity()[2] * age;
                stack.m_252781_(new Quaternionf().rotationZ(roll));
            }
            VertexConsumer v = buffers.m_6299_(type); float[] c = particleColor;
            // Corners are centered on the anchor. The lower corners take uv[3] and the upper ones
            // uv[1], so texture rows run top to bottom.
            vertex(v, stack, -w / 2.0F, -h / 2.0F, uv[0], uv[3], c, alpha); vertex(v, stack, w / 2.0F, -h / 2.0F, uv[2], uv[3], c, alpha);
            vertex(v, stack, w / 2.0F, h / 2.0F, uv[2], uv[1], c, alpha); vertex(v, stack, -w / 2.0F, h / 2.0F, uv[0], uv[1], c, alpha);
            stack.m_85849_();
            if (refracted) { flush(buffers, Set.of(type)); types.remove(type); }
        }
        }
        // The remaining buffers are flushed. Bloom is finished here only when no distortion pass
        // already finished it.
        flush(buffers, types); if (bloom && !distortion) SourceBallBloom.finish();
        // Geometry refused by the frame budget accumulates over the lifetime of the world.
        geometryDropped += budget.skipped();
    }

    /**
     * Only an immediate BufferSource is flushed per type; other buffer sources are left for their
     * owner to draw.
     */
    private static void flush(MultiBufferSource buffers, Set<RenderType> types) {
        if (buffers instanceof MultiBufferSource.BufferSource immediate)
            for (RenderType type : types) immediate.m_109912_(type);
    }

    /**
     * Writes one vertex: the position goes through the pose matrix and the normal (0, 0, 1)
     * through the normal matrix, with the particle color and alpha, the UV, the default overlay
     * and a fixed light value.
     */
    private static void vertex(VertexConsumer v, PoseStack s, float x, float y, float u, float w, float[] c, float alpha) {
        v.m_252986_(s.m_85850_().m_252922_(), x, y, 0.0F).m_85950_(c[0], c[1], c[2], alpha).m_7421_(u, w).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(s.m_85850_().m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }

    private NodeEffects() {}
}
