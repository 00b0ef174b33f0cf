package dev.mhr.creature.valstrax.assault;

import dev.mhr.MhrConfig;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxPart;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.RideControllers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider,
        CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PREVIOUS = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> PREVIOUS_AGE = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> LOCO_CLOCK = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ELEVATION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<CompoundTag> IMPACT_TARGET =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> TERRAIN = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> SOUND_EVENTS = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Client mirror of enrage with an eased transition. Server logic keeps the
     * authoritative flag; this only interpolates so the recolour never pops.
     */
    private float rageVisual;
    private float previousRageVisual;
    /** Client mirror of {@link #powered()}. */
    private float powerVisual;
    private float previousPowerVisual;
    private static final EntityDataAccessor<Boolean> POWERED = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TAIL_LOST = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<net.minecraft.nbt.CompoundTag> RIDE = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    /** World tick when death readiness started; negative while the creature is alive. */
    private static final EntityDataAccessor<Long> FADE_START = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_244073_);
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    private int rageTicks;
    private boolean wingStance;
    private AABB restSpace;
    private float restSpaceYaw;
    private boolean restSpaceTail;
    private static final EntityDataAccessor<CompoundTag> REST_TRAIL = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private final Set<UUID> hit = new HashSet<>();
    private final Deque<Vec3> visualTrail = new ArrayDeque<>();

    /** One hit part entity per surface part. */
    private final ValstraxPart[] parts;
    /** Surface definition loaded once from the bundled resource. */
    private static final ValstraxSurface SURFACE = loadSurface();
    private ValstraxSurface.Pose cachedSurface;
    private long cachedSurfaceTick = Long.MIN_VALUE;
    private float cachedSurfacePartial;
    private float cachedSurfaceYaw;
    private int cachedSurfaceStage;
    private int cachedSurfacePrevious;
    private int cachedSurfacePreviousAge;
    private long cachedSurfaceStart;
    private CompoundTag cachedSurfaceAction;
    private boolean cachedSurfaceTail;
    private float cachedSurfaceElevation;
    /** Client frames reuse one scratch pose; the server keeps four pooled poses by tick. */
    private ValstraxSurface.Pose clientSurfaceScratch;
    private final ValstraxSurface.Pose[] serverSurfacePool = new ValstraxSurface.Pose[4];

    public record SurfaceHit(int part, int meat, int bone, Vec3 point, Vec3 normal) {}

    /**
     * Whether the sleeping pose fits at the given position: inside the world border and
     * height limits, in loaded chunks and free of collisions.
     */
    public boolean clearRestSpace(Vec3 at) {
        // The sleep-pose box is cached and rebuilt only when yaw or tail loss changes, since both
        // reshape the posed parts.
        if (restSpace == null || restSpaceYaw != m_146908_()
                || restSpaceTail != f_19804_.m_135370_(TAIL_LOST)) {
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            Matrix4f[] pose = rig.matrices(Stage.SLEEP.clip, 0.0F, Stage.SLEEP.clip, 0.0F, 1.0F, false, false);
            ValstraxSurface.Pose surface = SURFACE.pose(pose, ValstraxAssaultRig.world(m_146908_()), this::visibleBone);
            // Start from a fixed core column so the box is non-empty even if no part reports
            // bounds.
            AABB box = new AABB(-1.2, 0.0, -1.2, 1.2, 4.5, 1.2);
            for (int part = 0; part < 9; part++) {
                Optional<ValstraxSurface.Bounds> bounds = surface.bounds(part);
                if (bounds.isPresent()) {
                    ValstraxSurface.Bounds found = bounds.get();
                    box = box.m_82367_(new AABB(found.min().x, found.min().y, found.min().z,
                            found.max().x, found.max().y, found.max().z));
                }
            }
            // The bottom is pinned 0.08 above the feet, whatever the posed parts reach, so the
            // block under the creature does not count as a collision. The sides and top are padded
            // by 0.25.
            restSpace = new AABB(box.f_82288_ - 0.25, 0.08, box.f_82290_ - 0.25, box.f_82291_ + 0.25,
                    box.f_82292_ + 0.25, box.f_82293_ + 0.25);
            restSpaceYaw = m_146908_();
            restSpaceTail = f_19804_.m_135370_(TAIL_LOST);
        }
        AABB box = restSpace.m_82383_(at);
        if (m_9236_().m_6857_().m_61935_(box) && !(box.f_82289_ < m_9236_().m_141937_())
                && !(box.f_82292_ >= m_9236_().m_151558_())) {
            // A shift by 4 turns floored block coordinates into chunk coordinates. Example: x =
            // -3.7 floors to -4, and -4 >> 4 gives chunk -1.
            for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
                for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
                    // Any unloaded chunk under the box rejects the spot before any collision is
                    // queried.
                    if (!m_9236_().m_7232_(x, z)) {
                        return false;
                    }
                }
            }
            return !m_9236_().m_186434_(this, box).iterator().hasNext();
        }
        return false;
    }

    public CompoundTag restTrail() {
        return f_19804_.m_135370_(REST_TRAIL);
    }

    /**
     * Every ten ticks records a trail point if it moved more than a block, dropping
     * points older than 200 ticks and keeping at most sixteen.
     */
    public void markRetreatTrail() {
        if (!m_9236_().f_46443_ && f_19797_ % 10 == 0) {
            // Edit a copy and set it back. A tag mutated in place would compare equal to the
            // stored value and would not be resynced.
            CompoundTag tag = f_19804_.m_135370_(REST_TRAIL).m_6426_();
            ListTag list = tag.m_128437_("Points", 10);
            // Expiry runs before the distance check, so a new point is compared with the newest
            // point that is still live.
            while (!list.isEmpty() && m_9236_().m_46467_() - list.m_128728_(0).m_128454_("Time") > 200L) {
                list.remove(0);
            }
            CompoundTag point = new CompoundTag();
            point.m_128347_("X", m_20185_());
            point.m_128347_("Y", m_20186_() + 0.12);
            point.m_128347_("Z", m_20189_());
            point.m_128356_("Time", m_9236_().m_46467_());
            // Squared distance above 1.0 means more than one block. Stored Y carries the +0.12
            // lift, so a creature standing still measures 0.0144 and adds nothing.
            if (list.isEmpty() || new Vec3(list.m_128728_(list.size() - 1).m_128459_("X"),
                    list.m_128728_(list.size() - 1).m_128459_("Y"), list.m_128728_(list.size() - 1).m_128459_("Z"))
                    .m_82557_(m_20182_()) > 1.0) {
                list.add(point);
                // At one point per 10 ticks, the 200-tick window could hold 20 points. Under
                // steady movement this cap of 16 trims first.
                while (list.size() > 16) {
                    list.remove(0);
                }
            }
            tag.m_128365_("Points", list);
            f_19804_.m_135381_(REST_TRAIL, tag);
        }
    }

    public static ValstraxSurface surfaceDefinition() {
        return SURFACE;
    }

    private static ValstraxSurface loadSurface() {
        try (InputStream in = ValstraxAssaultEntity.class
                .getResourceAsStream("/data/mhr/valstrax/native_surface.json")) {
            // A missing resource fails in requireNonNull, and read errors become
            // IllegalStateException. Either way, initialization of this class fails.
            return ValstraxSurface.read(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Missing Valstrax surface", e);
        }
    }

    /** World origin of the surface geometry; on the client a dive interpolates along its path. */
    public Vec3 geometryOrigin(float partial) {
        // Only the client interpolates a dive, from the recorded start toward the impact position.
        // The server always uses the real position.
        if (m_9236_().f_46443_ && stage() == Stage.DIVE
                && f_19804_.m_135370_(ACTION).m_128441_("AssaultDiveFrom")) {
            return vector(f_19804_.m_135370_(ACTION), "AssaultDiveFrom")
                    .m_165921_(impactPosition(), diveTravel(diveProgress(partial)));
        }
        return m_9236_().f_46443_ ? m_20318_(partial) : m_20182_();
    }

    /** Posed surface, rebuilt only when tick, partial or any synced pose input changed. */
    private ValstraxSurface.Pose surfacePose(float partial) {
        if (corpseResting()) {
            partial = 0.0F;
        }
        float yaw = m_9236_().f_46443_ ? Mth.m_14189_(partial, f_19859_, m_146908_()) : m_146908_();
        // A resting corpse pins partial to 0 and tick to Long.MAX_VALUE, so the key stays stable
        // and the pose is built once and then reused.
        long tick = corpseResting() ? Long.MAX_VALUE : m_9236_().m_46467_();
        long start = f_19804_.m_135370_(START);
        int stage = f_19804_.m_135370_(STAGE);
        int previous = f_19804_.m_135370_(PREVIOUS);
        int age = f_19804_.m_135370_(PREVIOUS_AGE);
        if (cachedSurface == null || cachedSurfaceTick != tick || cachedSurfacePartial != partial
                || cachedSurfaceYaw != yaw || cachedSurfaceStage != stage || cachedSurfaceStart != start
                || cachedSurfacePrevious != previous || cachedSurfacePreviousAge != age
                || cachedSurfaceAction != f_19804_.m_135370_(ACTION)
                || cachedSurfaceTail != f_19804_.m_135370_(TAIL_LOST)
                || cachedSurfaceElevation != f_19804_.m_135370_(ELEVATION)) {
            // The server rotates four poses by tick, so a pose returned in one tick is not
            // overwritten by the next three ticks' rebuilds. With a resting corpse the tick is
            // Long.MAX_VALUE, which always lands in slot 3.
            int slot = Math.floorMod(tick, 4);
            ValstraxSurface.Pose reuse = m_9236_().f_46443_ ? clientSurfaceScratch : serverSurfacePool[slot];
            cachedSurface = SURFACE.poseInto(poseMatrices(partial), ValstraxAssaultRig.world(yaw), this::visibleBone,
                    reuse);
            if (m_9236_().f_46443_) {
                clientSurfaceScratch = cachedSurface;
            } else {
                serverSurfacePool[slot] = cachedSurface;
            }
            cachedSurfaceTick = tick;
            cachedSurfacePartial = partial;
            cachedSurfaceYaw = yaw;
            cachedSurfaceStage = stage;
            cachedSurfaceStart = start;
            cachedSurfacePrevious = previous;
            cachedSurfacePreviousAge = age;
            cachedSurfaceAction = f_19804_.m_135370_(ACTION);
            cachedSurfaceTail = f_19804_.m_135370_(TAIL_LOST);
            cachedSurfaceElevation = f_19804_.m_135370_(ELEVATION);
        }
        return cachedSurface;
    }

    public Optional<SurfaceHit> surfaceRaycast(Vec3 start, Vec3 end, float partial) {
        // A creature hidden in the sky or removed has no surface, so rays always miss.
        if (!hiddenInSky() && !m_213877_()) {
            Vec3 origin = geometryOrigin(partial);
            // The surface is posed in local space, so rays go in relative to the geometry origin.
            // Hit points are shifted back to world space; normals need no shift.
            Vec3 localStart = start.m_82546_(origin);
            Vec3 localEnd = end.m_82546_(origin);
            return surfacePose(partial)
                    .raycast(new Vector3f((float) localStart.f_82479_, (float) localStart.f_82480_, (float) localStart.f_82481_),
                    new Vector3f((float) localEnd.f_82479_, (float) localEnd.f_82480_, (float) localEnd.f_82481_), part -> true)
                    .map(hit -> new SurfaceHit(hit.part(), hit.meat(), hit.bone(),
                    origin.m_82520_(hit.point().x, hit.point().y, hit.point().z),
                    new Vec3(hit.normal().x, hit.normal().y, hit.normal().z)));
        }
        return Optional.empty();
    }

    public Optional<AABB> partBounds(int part, float partial) {
        if (!hiddenInSky() && !m_213877_()) {
            Vec3 origin = geometryOrigin(partial);
            return surfacePose(partial).bounds(part)
                    .map(bounds -> new AABB(origin.f_82479_ + bounds.min().x, origin.f_82480_ + bounds.min().y,
                    origin.f_82481_ + bounds.min().z, origin.f_82479_ + bounds.max().x, origin.f_82480_ + bounds.max().y,
                    origin.f_82481_ + bounds.max().z));
        }
        return Optional.empty();
    }

    @Override
    public AABB combatBounds() {
        // Start from the vanilla box so the result is never smaller than it, even when every part
        // is absent.
        AABB result = m_20191_();
        for (int part = 0; part < 9; part++) {
            Optional<AABB> bounds = partBounds(part, 0.0F);
            if (bounds.isPresent()) {
                result = result.m_82367_(bounds.get());
            }
        }
        return result;
    }

    @Override
    public List<CombatVolume> poseVolumes(float partial) {
        Vec3 at = geometryOrigin(partial);
        // The 128-block inflation makes a 256-wide query, which in practice takes every cube of
        // the pose.
        return combatVolumes(surfacePose(partial), at, new AABB(at, at).m_82400_(128.0), part -> true);
    }

    @Override
    public List<CombatVolume> combatVolumes(AABB query) {
        return !hiddenInSky() && !m_213877_() ? combatVolumes(surfacePose(0.0F), geometryOrigin(0.0F), query, part -> true)
                : List.of();
    }

    private static List<CombatVolume> combatVolumes(ValstraxSurface.Pose pose, Vec3 origin, AABB query,
            IntPredicate parts) {
        // Move the query into the pose's local space by subtracting the origin.
        AABB local = query.m_82383_(origin.m_82490_(-1.0));
        ValstraxSurface.Bounds bounds = new ValstraxSurface.Bounds(new Vector3f((float) local.f_82288_, (float) local.f_82289_,
                (float) local.f_82290_), new Vector3f((float) local.f_82291_, (float) local.f_82292_, (float) local.f_82293_));
        ArrayList<CombatVolume> result = new ArrayList<>();
        for (ValstraxSurface.Cube cube : pose.cubes(bounds, parts)) {
            result.add(new CombatVolume(cube.part(), origin, cube.transform()));
        }
        return result;
    }

    public List<Vec3> visualTrail() {
        return List.copyOf(visualTrail);
    }

    public ValstraxAssaultEntity(EntityType<? extends ValstraxAssaultEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        // Grants no experience.
        this.f_21364_ = 0;
        // Nine parts; the part loops elsewhere count to 9 to match this array.
        this.parts = new ValstraxPart[9];
        for (int i = 0; i < parts.length; i++) parts[i] = new ValstraxPart(this, i);
        // Reserve consecutive ids for the root and its parts.
        m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
    }
    /**
     * Part ids follow the root id. Vanilla may call this during parent construction
     * before the part array exists.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }
    public boolean isMultipartEntity() { return true; }
    @Override public net.minecraftforge.entity.PartEntity<?>[] getParts() { return parts; }
    public ValstraxPart partEntity(int part) { return parts[part]; }
    /**
     * The root is never picked; targeting goes through the part entities.
     */
    public boolean m_6087_() { return false; }
    /**
     * It can be collided with only while alive and not in no-physics mode.
     */
    public boolean m_5829_() { return m_6084_() && !f_19794_; }
    /**
     * Pushes from entities and velocity impulses are ignored, so nothing can shove it.
     */
    public boolean m_6094_() { return false; }
    public void m_7334_(Entity entity) {}
    public void m_5997_(double x, double y, double z) {}
    /**
     * The creature never collides with its own part entities.
     */
    @Override public boolean m_7337_(Entity entity) { return (!(entity instanceof ValstraxPart part) || part.getParent() != this) && super.m_7337_(entity); }

    private void updateParts() {
        for (ValstraxPart part : parts) {
            // A fading corpse clears every part so nothing can hit it.
            part.place(corpse.fading() ? Optional.empty() : partBounds(part.part, 0.0F));
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Parts can still be null if removal runs during parent construction, the same case the id
        // setter guards against.
        if (parts != null) {
            for (ValstraxPart part : parts) {
                part.m_142687_(reason);
            }
        }
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1200.0D)
                .m_22268_(Attributes.f_22284_, 15.0D).m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22278_, 1D).m_22268_(Attributes.f_22277_, 128.0D);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        // Config health goes in first; then armor is reset to 15 and health refilled, so the
        // creature spawns at full configured health.
        MhrConfig.applyHealth(this);
        m_21051_(Attributes.f_22284_).m_22100_(15.0D);
        m_21153_(m_21233_());
        return result;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOCO_CLOCK, 0.0F); f_19804_.m_135372_(LOCO_RATE, 0.0F);
        f_19804_.m_135372_(STAGE, 0); f_19804_.m_135372_(PREVIOUS, 0); f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(PREVIOUS_AGE, 0); f_19804_.m_135372_(ELEVATION, 90.0F);
        f_19804_.m_135372_(IMPACT_TARGET, new CompoundTag());
        f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(TERRAIN, new CompoundTag());
        f_19804_.m_135372_(ACTION, new CompoundTag()); f_19804_.m_135372_(SOUND_EVENTS, new CompoundTag());
        f_19804_.m_135372_(POWERED, false); f_19804_.m_135372_(ENRAGED, false);
        f_19804_.m_135372_(TAIL_LOST, false); f_19804_.m_135372_(RIDE, new CompoundTag());
        // -1 marks a living creature for the corpse lifecycle.
        f_19804_.m_135372_(FADE_START, -1L);
        f_19804_.m_135372_(REST_TRAIL, new CompoundTag());
    }

    public ValstraxMoves.Phase movePhase() {
        CompoundTag data = f_19804_.m_135370_(ACTION);
        // Outside the ACTION stage there is no move, so the phase is null and the move id is 0.
        return stage() == Stage.ACTION ? ValstraxMoves.phase(data.m_128451_("Move"), data.m_128451_("Phase")) : null;
    }

    public int moveId() { return stage() == Stage.ACTION ? f_19804_.m_135370_(ACTION).m_128451_("Move") : 0; }
    /**
     * The client reads the synced flag; the server's source of truth is the rage timer.
     */
    public boolean enraged() { return m_9236_().f_46443_ ? f_19804_.m_135370_(ENRAGED) : rageTicks > 0; }
    public float rageVisual(float partial) {
        return m_9236_().f_46443_ ? Mth.m_14179_(partial, previousRageVisual, rageVisual) : enraged() ? 1.0F : 0.0F;
    }
    public float powerVisual(float partial) {
        return m_9236_().f_46443_ ? Mth.m_14179_(partial, previousPowerVisual, powerVisual) : powered() ? 1.0F : 0.0F;
    }
    /**
     * A wing stance maps to JET; otherwise the stance is WING_TIP.
     */
    public ValstraxCombatRules.Stance stance() { return wingStance ? ValstraxCombatRules.Stance.JET : ValstraxCombatRules.Stance.WING_TIP; }

    private void tickMoveVisuals() {
        if (m_9236_().f_46443_) {
            previousRageVisual = rageVisual;
            previousPowerVisual = powerVisual;
            // A step of 0.06 per tick takes about 17 ticks for a full 0 to 1 transition. Death
            // eases both visuals back to 0.
            rageVisual = Mth.m_14121_(rageVisual, m_6084_() && enraged() ? 1.0F : 0.0F, 0.06F);
            powerVisual = Mth.m_14121_(powerVisual, m_6084_() && powered() ? 1.0F : 0.0F, 0.06F);
        } else f_19804_.m_135381_(ENRAGED, m_6084_() && rageTicks > 0);
    }

    public boolean powered() { return f_19804_.m_135370_(POWERED); }

}
