package dev.mhr.creature.valstrax.assault;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxPartState;
import dev.mhr.creature.valstrax.combat.ValstraxRest;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.RideControllers;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider,
        CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {

    /**
     * Saves store the stage as an ordinal and load indexes this array with it, so reordering or
     * removing Stage constants changes what existing saves and synced values mean; append new
     * stages at the end.
     */
    private static final Stage[] STAGES = Stage.values();
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PREVIOUS = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> LOCO_CLOCK = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private Vec3 locomotionPrevious;
    private static final EntityDataAccessor<Float> ELEVATION = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> POWERED = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TAIL_LOST = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_135035_);

    public final ValstraxRide ride = new ValstraxRide(this);

    private UUID requestId;
    private UUID ownerId;
    private UUID targetId;
    private boolean summoned;
    private boolean newArrival;
    private boolean impactDelivered;
    private boolean summonResident;
    private boolean departing;
    private int noDamageTicks;
    private Vec3 departureEnd = Vec3.f_82478_;
    private Vec3 home = Vec3.f_82478_;
    private Vec3 sky = Vec3.f_82478_;
    private Vec3 phaseFrom = Vec3.f_82478_;
    private Vec3 impact = Vec3.f_82478_;
    private long nextAssault;
    private boolean halfHealthAssaultPending;
    private boolean halfHealthAssaultUsed;
    private float soundSeconds = -0.001F;
    private int groundCooldown = 20;
    private Vec3 processedRoot = Vec3.f_82478_;
    private final HuntRewards rewards = new HuntRewards(ValstraxMaterials.rewards(false));
    private int corpseTicks;
    private boolean deathDrops;
    private int pendingDeathExperience;
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private int moveUses;
    private int intakeCooldown = 800;
    private int rageTicks;
    private int poweredTicks;
    private int flinchCount;
    private float intakeDamage;
    private int successfulIntakes;
    private boolean rangedReleased;
    private boolean craterReleased;
    private boolean burstReleased;
    private int strikeEvent = -1;
    private boolean slamHit;
    private Vec3 attackAim = Vec3.f_82478_;
    private int lastMove = -1;
    private int previousMove = -1;
    private int ecologyIdle;
    private boolean retreating;
    private boolean wingStance;
    private final ValstraxRest rest = new ValstraxRest(this);
    private int roarCooldown;
    private int stanceUses;
    private int staggerGrace;
    private final int[] nativePartHigh = new int[9];
    private int recoveryRepeat;


    private boolean combatEngaged;
    private boolean roarPending;

    /**
     * Contact history and the cached surface are not saved; load clears both.
     */
    private final Deque<ContactPose> contactHistory = new ArrayDeque<>();
    private BlockPos nest;
    private final Set<UUID> hit = new HashSet<>();
    private final ValstraxPartState partState = new ValstraxPartState();
    private ValstraxSurface.Pose cachedSurface;

    private record ContactPose(ValstraxSurface.Pose pose, Vec3 origin, long tick) {}

    public enum Stage {
        IDLE("idle", 0), TAKEOFF("takeoff", 46), CLIMB("climb", 11), CIRCLE("sky_wait", 60), SKY_WAIT("sky_wait", 25),
        DIVE("dive", 22), RECOVER("landing", 72),
        JET_START("takeoff", 46),
        JET_HOLD("sky_wait", 80),
        JET_END("landing", 72),
        ASCENT("ascent", 20), WALK("walk", 0), BITE_START("bite_start", 12), BITE("bite", 50),
        PUNCH_START("punch_start", 11), PUNCH("punch", 24), PUNCH_WING("punch_wing", 77),
        DEATH("death", 201),
        ACTION("idle", 0), DOWN("em086_05_03015", 40), DOWN_WAIT("em086_05_03016_loop", 80),
        GET_UP("em086_05_03017", 45), INTAKE("em086_05_04073_loop", 100),
        SLEEP_START("em086_05_04007", 50), SLEEP("em086_05_04008_loop", 0), WAKE("em086_05_04009", 50),
        RIDE_READY("em086_05_05019_loop", 0), RIDE_IDLE("em086_05_05009_loop", 0), RIDE_WALK("em086_05_05022_loop", 0),
        INTAKE_START("em086_05_04071", 40), INTAKE_END("em086_05_04074", 36),
        ROAR("em086_05_04013", 109),
        RIDE_START("em086_05_05018", 32),
        RIDE_RISE("em086_05_03017", 40),
        MODE_WI("em086_05_00146", 44),
        MODE_RO("em086_05_00147", 44),
        FALL_START("em086_05_03074", 6),
        FALL_TURN("em086_05_03075", 14),
        FALL_LOOP("em086_05_03076_loop", 0),
        FALL_LAND("em086_05_03077", 36),
        FLINCH("em086_05_03001", 25),
        FLINCH_WING("em086_05_03002", 18),
        INTAKE_FAIL("em086_05_03131", 55),

        TERRAIN_JUMP_START("em086_05_04056", 11),
        TERRAIN_JUMP_RISE("em086_05_04057", 11),
        TERRAIN_JUMP_AIR("em086_05_04058_loop", 0),
        TERRAIN_JUMP_LAND("em086_05_04059", 27),
        TURN("em086_05_00098", 0),
        MOVE_START("em086_05_00043", 0),
        RUN("em086_05_00071_loop", 0),
        MOVE_STOP("em086_05_00073", 0),
        RIDE_EVADE("em086_05_05029", 0),
        RIDE_WALL("em086_05_05026", 64),
        COMBAT_RETREAT("em086_05_05004", 0),
        TERRAIN_JUMP_DOWN_START("em086_05_04060", 11),
        TERRAIN_JUMP_DOWN_RISE("em086_05_04061", 10),
        TERRAIN_JUMP_DOWN_AIR("em086_05_04062_loop", 0),
        TERRAIN_JUMP_DOWN_LAND("em086_05_04063", 26);

        public final String clip;
        public final int ticks;
        Stage(String clip, int ticks) {
            this.clip = clip;
            this.ticks = ticks;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        MonsterTerrainNavigation.save(this, tag);
        CompoundTag n = new CompoundTag();
        n.m_128405_("Stage", stage().ordinal());
        // Saved as elapsed ticks rather than absolute game time, clamped at zero. Load rebuilds
        // START as current time minus age: saved at time 1000 with START 940 gives Age 60, and
        // loading at time 5000 sets START to 4940, so the stage resumes 60 ticks in.
        n.m_128405_("Age", (int) Math.max(0L,
                m_9236_().m_46467_() - f_19804_.m_135370_(START)));
        n.m_128350_("LocomotionClock",
                f_19804_.m_135370_(LOCO_CLOCK));
        n.m_128379_("Summoned", summoned);
        n.m_128379_("New", newArrival);
        n.m_128379_("Impact", impactDelivered);
        n.m_128356_("Next", nextAssault);
        n.m_128379_("HalfHealthAssaultPending",
                halfHealthAssaultPending);
        n.m_128379_("HalfHealthAssaultUsed",
                halfHealthAssaultUsed);
        n.m_128350_("Elevation", f_19804_.m_135370_(ELEVATION));
        vector(n, "ProcessedRoot", processedRoot);
        // Version 2 marks processedRoot as stored in the current root space; load rebuilds it from
        // the clip for lower versions.
        n.m_128405_("RootSpaceVersion", 2);
        n.m_128405_("GroundCooldown", groundCooldown);
        n.m_128379_("SummonResident", summonResident);
        n.m_128405_("NoDamageTicks", noDamageTicks);
        n.m_128379_("Departing", departing);
        vector(n, "DepartureEnd", departureEnd);
        rest.save(n);
        corpse.save(n);
        n.m_128365_("Rewards", rewards.save());
        n.m_128405_("CorpseTicks", corpseTicks);
        n.m_128379_("DeathDrops", deathDrops);
        n.m_128405_("PendingDeathExperience", pendingDeathExperience);
        n.m_128379_("TailLost", f_19804_.m_135370_(TAIL_LOST));
        n.m_128405_("PoweredTicks", poweredTicks);
        n.m_128405_("FlinchCount", flinchCount);
        n.m_128379_("WingStance", wingStance);
        n.m_128405_("StanceUses", stanceUses);
        n.m_128405_("RoarCooldown", roarCooldown);
        n.m_128405_("StaggerGrace", staggerGrace);
        n.m_128405_("NativePartsSchema", 1);
        for (int i = 0; i < nativePartHigh.length; i++) {
            n.m_128405_("NativePartHigh" + i, nativePartHigh[i]);
        }

        n.m_128379_("CombatEngaged", combatEngaged);
        n.m_128379_("RoarPending", roarPending);
        n.m_128365_("Ride", ride.save());
        n.m_128405_("EcologyIdle", ecologyIdle);
        n.m_128379_("Retreating", retreating);
        // Written only when set; load treats a missing key as no nest.
        if (nest != null) n.m_128356_("Nest", nest.m_121878_());
        n.m_128405_("LastMove", lastMove);
        n.m_128405_("PreviousMove", previousMove);
        n.m_128405_("RecoveryRepeat", recoveryRepeat);
        n.m_128365_("Action", f_19804_.m_135370_(ACTION));
        n.m_128379_("Powered", powered());
        n.m_128405_("Rage", rageTicks);
        n.m_128405_("IntakeCooldown", intakeCooldown);
        n.m_128405_("MoveUses", moveUses);
        n.m_128350_("IntakeDamage", intakeDamage);
        n.m_128405_("SuccessfulIntakes", successfulIntakes);
        n.m_128379_("RangedReleased", rangedReleased);
        n.m_128379_("CraterReleased", craterReleased);
        n.m_128379_("BurstReleased", burstReleased);
        n.m_128405_("StrikeEvent", strikeEvent);
        n.m_128379_("SlamHit", slamHit);
        // Stored as a plain int array in queue order.
        n.m_128385_("MoveQueue", moveQueue.stream().mapToInt(Integer::intValue).toArray());
        vector(n, "AttackAim", attackAim);
        ValstraxPartState.Snapshot state = partState.snapshot();
        CompoundTag anatomy = new CompoundTag();
        // Nine parts, matching nativePartHigh and the 9-entry arrays load expects.
        for (int i = 0; i < 9; i++) {
            anatomy.m_128350_("Total" + i, state.total()[i]);
            anatomy.m_128350_("Stagger" + i, state.stagger()[i]);
        }
        anatomy.m_128385_("Breaks", state.levels());
        anatomy.m_128350_("Cut", state.cutTail());
        anatomy.m_128379_("Severed", state.severed());
        n.m_128365_("Anatomy", anatomy);
        // Absent UUIDs are omitted rather than written as placeholders; load reads a missing key
        // back as null.
        if (requestId != null) n.m_128362_("Request", requestId);
        if (ownerId != null) n.m_128362_("Owner", ownerId);
        if (targetId != null) n.m_128362_("Target", targetId);
        vector(n, "Home", home);
        vector(n, "Sky", sky);
        vector(n, "From", phaseFrom);
        vector(n, "ImpactPos", impact);
        ListTag hits = new ListTag();
        // UUIDs are written as strings; load parses them back.
        for (UUID id : hit) hits.add(StringTag.m_129297_(id.toString()));
        n.m_128365_("Hits", hits);
        tag.m_128365_("ValstraxAssault", n);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("ValstraxAssault")) {
            CompoundTag n = tag.m_128469_("ValstraxAssault");
            // A bad ordinal is clamped into range instead of throwing. PREVIOUS is set to the same
            // stage so the load does not look like a stage transition.
            int state = Math.max(0, Math.min(STAGES.length - 1, n.m_128451_("Stage")));
            f_19804_.m_135381_(STAGE, state);
            f_19804_.m_135381_(PREVIOUS, state);
            f_19804_.m_135381_(START, m_9236_().m_46467_() - Math.max(0, n.m_128451_("Age")));
            float clock = n.m_128457_("LocomotionClock");
            // A NaN, infinite or negative clock resets to 0. The rate is zeroed and the previous
            // sample dropped so the next rate is measured from a fresh position.
            f_19804_.m_135381_(LOCO_CLOCK, Float.isFinite(clock) ? Math.max(0F, clock) : 0F);
            f_19804_.m_135381_(LOCO_RATE, 0F);
            locomotionPrevious = null;
            summonResident = n.m_128471_("SummonResident");
            noDamageTicks = Math.max(0, n.m_128451_("NoDamageTicks"));
            departing = n.m_128471_("Departing");
            departureEnd = vector(n, "DepartureEnd");
            summoned = n.m_128471_("Summoned");
            newArrival = n.m_128471_("New");
            impactDelivered = n.m_128471_("Impact");
            nextAssault = n.m_128454_("Next");
            halfHealthAssaultUsed = n.m_128471_("HalfHealthAssaultUsed");
            // A pending half-health assault is discarded if the save says it was already used.
            halfHealthAssaultPending = !halfHealthAssaultUsed
                    && n.m_128471_("HalfHealthAssaultPending");
            if (n.m_128441_("Anatomy")) {
                CompoundTag anatomy = n.m_128469_("Anatomy");
                float[] total = new float[9];
                float[] stagger = new float[9];
                for (int i = 0; i < 9; i++) {
                    total[i] = anatomy.m_128457_("Total" + i);
                    stagger[i] = anatomy.m_128457_("Stagger" + i);
                }
                int[] breaks = anatomy.m_128465_("Breaks");
                // Part state is restored only when all 9 break levels are present; otherwise it
                // keeps its current values, but BROKEN is still resynced from it.
                if (breaks.length == 9) {
                    partState.restore(new ValstraxPartState.Snapshot(total, stagger, breaks,
                            anatomy.m_128457_("Cut"), anatomy.m_128471_("Severed")));
                }
                f_19804_.m_135381_(BROKEN, partState.brokenMask());
            }
            // An older save without Elevation defaults to 90.
            f_19804_.m_135381_(ELEVATION, n.m_128441_("Elevation") ? n.m_128457_("Elevation") : 90F);
            requestId = n.m_128403_("Request") ? n.m_128342_("Request") : null;
            ownerId = n.m_128403_("Owner") ? n.m_128342_("Owner") : null;
            targetId = n.m_128403_("Target") ? n.m_128342_("Target") : null;
            home = vector(n, "Home");
            sky = vector(n, "Sky");
            phaseFrom = vector(n, "From");
            impact = vector(n, "ImpactPos");
            syncImpact();
            // Cleared before the Hits list is read back, so loading twice does not merge sets.
            hit.clear();
            processedRoot = vector(n, "ProcessedRoot");
            groundCooldown = Math.max(0, n.m_128451_("GroundCooldown"));
            if (n.m_128441_("Rewards")) rewards.load(n.m_128469_("Rewards"));
            corpseTicks = Math.max(0, n.m_128451_("CorpseTicks"));
            deathDrops = n.m_128471_("DeathDrops");
            pendingDeathExperience = Math.max(0, n.m_128451_("PendingDeathExperience"));
            corpse.load(n);
            // corpse.load must run first; a creature saved mid-death resumes its corpse timer from
            // the saved elapsed ticks.
            if (stage() == Stage.DEATH) {
                corpse.beginFromElapsed(corpseTicks);
            }
            rest.load(n);
            // The tail counts as lost if either the saved flag or the restored part snapshot says
            // severed, so this must follow the part state restore.
            f_19804_.m_135381_(TAIL_LOST, n.m_128471_("TailLost")
                    || partState.snapshot().severed());
            // PoweredTicks takes precedence. Saves that only carry the Powered flag get 2400 ticks
            // if it was set, otherwise 0.
            poweredTicks = n.m_128441_("PoweredTicks") ? Math.max(0, n.m_128451_("PoweredTicks"))
                    : n.m_128471_("Powered") ? 2400 : 0;
            flinchCount = n.m_128451_("FlinchCount");
            wingStance = n.m_128471_("WingStance");
            stanceUses = n.m_128451_("StanceUses");
            roarCooldown = n.m_128451_("RoarCooldown");
            staggerGrace = n.m_128451_("StaggerGrace");
            for (int i = 0; i < nativePartHigh.length; i++) {
                // Per-part levels are clamped to 0..1, except part 1, which allows 0..2.
                nativePartHigh[i] = Math.max(0, Math.min(i == 1 ? 2 : 1,
                        n.m_128451_("NativePartHigh" + i)));
            }

            combatEngaged = n.m_128471_("CombatEngaged");
            roarPending = n.m_128471_("RoarPending");
            contactHistory.clear();
            cachedSurface = null;
            if (n.m_128441_("Ride")) ride.load(n.m_128469_("Ride"));
            // A ready ride overrides the saved stage, so this must run after ride.load and after
            // anything that reads the saved stage.
            if (ride.ready()) {
                f_19804_.m_135381_(STAGE, Stage.RIDE_READY.ordinal());
                f_19804_.m_135381_(PREVIOUS, Stage.RIDE_READY.ordinal());
            }
            ecologyIdle = n.m_128451_("EcologyIdle");
            retreating = n.m_128471_("Retreating");
            nest = n.m_128441_("Nest") ? BlockPos.m_122022_(n.m_128454_("Nest")) : null;
            lastMove = n.m_128451_("LastMove");
            previousMove = n.m_128451_("PreviousMove");
            int savedRepeat = n.m_128451_("RecoveryRepeat");
            // A pending recovery repeat only survives while a flinch is still playing
            recoveryRepeat = stage() == Stage.FLINCH || stage() == Stage.FLINCH_WING
                    ? (savedRepeat == 74
                    || savedRepeat == 75 ? savedRepeat : 0)
                    : 0;
            if (n.m_128441_("Action")) {
                f_19804_.m_135381_(ACTION, n.m_128469_("Action"));
            }
            f_19804_.m_135381_(POWERED, n.m_128471_("Powered"));
            rageTicks = n.m_128451_("Rage");
            intakeCooldown = n.m_128451_("IntakeCooldown");
            moveUses = n.m_128451_("MoveUses");
            intakeDamage = n.m_128457_("IntakeDamage");
            successfulIntakes = Math.max(0, Math.min(2, n.m_128451_("SuccessfulIntakes")));
            // An ACTION stage saved without RootFrameYaw gets the current yaw recorded as its root
            // frame first. The entity is then turned by the clip's source heading at the restored
            // time, which depends on START set above. Body and head yaw are copied so they do not
            // lag behind.
            if (stage() == Stage.ACTION && !f_19804_.m_135370_(ACTION)
                    .m_128441_("RootFrameYaw")) {
                CompoundTag a = f_19804_.m_135370_(ACTION).m_6426_();
                a.m_128350_("RootFrameYaw", m_146908_());
                f_19804_.m_135381_(ACTION, a);
                m_146922_(m_146908_() + ValstraxAssaultRig.INSTANCE.sourceHeading(
                        activeClip(), activeSeconds(0F), mirrored()));
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
            }
            // Older saves stored root motion in another space; rebuild it from the clip
            if ((stage() == Stage.ACTION || groundAttack(stage()))
                    && n.m_128451_("RootSpaceVersion") < 2) {
                Vector3f travel = ValstraxAssaultRig.INSTANCE.rootTravel(
                        activeClip(), activeSeconds(0F));
                // Mirrored clips travel on the opposite side, so x is negated.
                if (mirrored()) travel.x = -travel.x;
                processedRoot = new Vec3(travel.x, travel.y, travel.z);
            }
            rangedReleased = n.m_128471_("RangedReleased");
            craterReleased = n.m_128471_("CraterReleased");
            burstReleased = n.m_128471_("BurstReleased");
            // A missing key keeps the -1 default rather than the 0 a plain read would return.
            strikeEvent = n.m_128441_("StrikeEvent")
                    ? n.m_128451_("StrikeEvent") : -1;
            slamHit = n.m_128471_("SlamHit");
            moveQueue.clear();
            // Move ids that ValstraxMoves no longer knows are dropped.
            for (int id : n.m_128465_("MoveQueue")) {
                if (ValstraxMoves.get(id) != null) moveQueue.add(id);
            }
            attackAim = vector(n, "AttackAim");
            // Type 8 is the NBT string tag. Entries that are not valid UUIDs are skipped.
            for (Tag value : n.m_128437_("Hits", 8)) {
                try {
                    hit.add(UUID.fromString(value.m_7916_()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            m_20242_(flying());
            // A summoned creature whose owner is unknown drops back to stage 0 with gravity on.
            // Only STAGE is reset here; PREVIOUS keeps the loaded value.
            if (summoned && ownerId == null) {
                f_19804_.m_135381_(STAGE, 0);
                m_20242_(false);
            }
            // The sound clock is realigned to the restored clip position instead of keeping its
            // initial value.
            soundSeconds = sourceSoundSeconds(0F);
        }
        // This runs even when the ValstraxAssault compound is absent. A reaction clip the native
        // rig has no alias for falls back to IDLE; a known one cancels the pending part intent and
        // restores gravity.
        if (partReaction()) {
            CompoundTag data = f_19804_.m_135370_(ACTION);
            String clip = data.m_128461_("NativeReactionClip");
            if (!ValstraxAssaultRig.INSTANCE.nativeRig().data.aliases()
                    .containsKey(clip)) {
                change(Stage.IDLE);
            } else {
                cancelPartIntent();
                m_20242_(false);
            }
        }
        // Navigation state is restored last, after the stage may have been forced above.
        MonsterTerrainNavigation.load(this, tag);
    }

    @Override
    protected void m_5907_() {
        // With CreatureOnlyRuntime enabled, the inherited step is skipped entirely.
        if (!CreatureOnlyRuntime.ENABLED) super.m_5907_();
    }

    @Override
    protected void m_7625_(DamageSource source, boolean playerKill) {
        // With CreatureOnlyRuntime enabled, the inherited step is skipped entirely.
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }

    public record SurfaceHit(int part, int meat, int bone, Vec3 point, Vec3 normal) {}

}
