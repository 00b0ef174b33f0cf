/*
 * Runs a large multipart monster whose behaviour is keyed by one synced action name. begin()
 * records that action with its start tick, speed, outgoing blend pose and a bumped sequence
 * number, and pose sampling, hit windows, root motion, sound and attack release all read the
 * elapsed animation ticks from that state. Each server tick handles knockdown and status reactions
 * first, then hunt logic, then physical state, action execution and finishing, where finishAction,
 * combatTick and choose() pick the next move. Sampled poses are cached per tick and turned into
 * rig matrices and volumes, which feed terrain sweeps, swept melee hits, part-entity boxes and
 * incoming damage routing. Wall and ceiling clinging, leap flight, part reactions and deferred
 * death loot keep their state in fields that are written to and read back from NBT.
 */
package dev.mhr.entity;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.ActionCatalog;
import dev.mhr.combat.Anatomy;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.ElementDamage;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.MonsterRage;
import dev.mhr.combat.PartDamageSources;
import dev.mhr.combat.PartHealth;
import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.RiseDamage;
import dev.mhr.combat.RootMotion;
import dev.mhr.combat.SoundCatalog;
import dev.mhr.combat.rig.CombatRigContacts;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.creature.khezu.KhezuAnimation;
import dev.mhr.creature.khezu.KhezuAttackPlan;
import dev.mhr.creature.khezu.KhezuCombatRig;
import dev.mhr.creature.khezu.KhezuGrab;
import dev.mhr.creature.khezu.KhezuLocomotion;
import dev.mhr.creature.khezu.KhezuMoveControl;
import dev.mhr.creature.khezu.KhezuRideController;
import dev.mhr.creature.khezu.KhezuTurning;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.entity.ai.MonsterNaturalAiGoal;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.KhezuHunt;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.vfx.ground.GroundImpactEmitter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The entity is its own ride-controller provider, corpse, configured combat body, ailment host and
 * terrain navigation host. The sibling systems reach it only through these interfaces, so changes
 * to the callbacks below affect them directly.
 */
public final class KhezuEntity extends Monster implements RideControllers.Provider, AttachmentProfile.Provider, GeoEntity, CorpseBody, ConfiguredCombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host {
    @Override
    protected PathNavigation m_6037_(Level level) {
        // Passes this entity as the Host, so the navigation can call the terrain callbacks defined
        // below: terrainBodyClear, terrainLandingDistance, walkableWaterAt and terrainPose.
        return new MonsterTerrainNavigation(this, level, 4, 10, 9);
    }

    @Override
    public boolean m_21515_() {
        // reactionPhysics is raised only around the zero-input travel call in
        // tickNativeRidingPose, which lets falling reaction clips pass this check even when
        // m_21525_ is set. On the server, demo playback and hunt control also force a true result
        // unless a preview tick is frozen.
        return reactionPhysics || super.m_21515_() || !m_9236_().f_46443_ && !previewPaused() && (demo || hunt.controlled());
    }

    @Override
    public void m_7023_(Vec3 input) {
        // While the hunt controls the body on the server, this travel step does nothing.
        if (!m_9236_().f_46443_ && hunt.controlled()) return;
        // During a leap, advanceJumpFlight moves the body itself with m_6478_. Running normal
        // travel as well would apply the motion twice.
        if (!m_9236_().f_46443_ && jumpFlight) return;
        MonsterTerrainNavigation.travel(this, () -> {
        // In walkable shallow water the body is moved directly instead of through the inherited
        // travel. This keeps fluid handling from slowing or lifting it.
        if (shallowWaterSteps()) {
            var step = m_274421_();
            // The value read by m_274421_ is swapped for 3.05 only for this move. The finally
            // block restores it even if the move throws, because the constructor sets it to 1 for
            // normal walking.
            m_274367_(3.05F);
            try {
                // The input is rotated by the negative yaw converted to radians and scaled by
                // m_6113_(). A fixed 0.08 downward bias keeps the feet pressed into the water bed,
                // and the stored motion is then reset so nothing carries over to the next tick.
                Vec3 movement = input.m_82524_(-m_146908_() * 0.017453292F).m_82490_(m_6113_());
                m_6478_(MoverType.SELF, movement.m_82520_(0.0, -0.08, 0.0));
                m_20256_(Vec3.f_82478_);
            } finally {
                m_274367_(step);
            }
        } else super.m_7023_(input);
        });
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returns false, without reaching the super call, while the hunt controls the body, a
        // terrain jump clip plays, or a leap or air-phase clip is active. These airborne states
        // manage their own landing.
        return !hunt.controlled() && !terrainJumpPose() && !isJump(action()) && !isAirPhase(action()) && super.m_142535_(distance, multiplier, source);
    }

    public static boolean shallow(BlockGetter world, BlockPos feet) {
        return MonsterEnvironment.shallowWater(world, feet);
    }

    /**
     * deepWater and shallowWaterSteps split being in fluid into two exclusive cases. The split
     * depends on whether the block at the feet counts as shallow under MonsterEnvironment.
     */
    public boolean deepWater() { return m_20069_() && !shallow(m_9236_(), m_20183_()); }
    private static boolean deepTargetWater(LivingEntity target) { return target.m_20069_() && !shallow(target.m_9236_(), target.m_20183_()); }
    @Override public boolean shallowWaterSteps() { return m_20069_() && !deepWater(); }
    /**
     * Returning true asks the navigation to route around deep water. walkableWaterAt then accepts
     * only the shallow blocks as footing.
     */
    @Override public boolean avoidDeepWaterPaths() { return true; }
    @Override public boolean walkableWaterAt(BlockGetter world, BlockPos at) { return shallow(world, at); }
    @Override
    public boolean terrainBodyClear(Vec3 offset) {
        // Tests the current tick's pose displaced by offset with a 0.15 floor. poseBlocked may
        // raise that floor through bodyClearance, so only contacts above foot level block the
        // move.
        return !poseBlocked(m_20182_().m_82549_(offset), poseMatrices(0.0f), m_146908_(), 0.15);
    }
    @Override
    public double terrainLandingDistance(Vec3 movement) {
        // The movement is flattened to a horizontal unit direction. For each volume, the box
        // corner farthest along that direction is chosen per axis by the sign of the direction.
        Vec3 flat = movement.m_82542_(1, 0, 1).m_82541_();
        // Half the entity width is the minimum reach, so a compact pose still reports some landing
        // clearance.
        double reach = m_20205_() / 2;
        for (CombatVolume volume : poseVolumes(0.0f)) {
            // Parts 3 and 4 (the wings, which play hurt_wing) and parts 5 and 6 (the legs) are
            // left out here, as in every terrain check in this class.
            if (volume.part() == 3 || volume.part() == 4 || volume.part() == 5 || volume.part() == 6) continue;
            AABB bounds = volume.bounds();
            double px = flat.f_82479_ >= 0 ? bounds.f_82291_ : bounds.f_82288_;
            double pz = flat.f_82481_ >= 0 ? bounds.f_82293_ : bounds.f_82290_;
            // Projects the corner's offset from the body centre onto the flat direction. Example:
            // moving +x with a box reaching 5 blocks past the centre gives a reach of 5.
            reach = Math.max(reach, (px - m_20185_()) * flat.f_82479_ + (pz - m_20189_()) * flat.f_82481_);
        }
        // Adds 0.8 of margin and clamps the result to [0.65, 16]. A reach of 5 returns 5.8, and a
        // tiny reach still returns 0.65.
        return Mth.m_14008_(reach + 0.8, 0.65, 16.0);
    }
    public double waterSurface() {
        BlockPos at = m_20183_();
        // When the feet block holds no fluid, the search starts one block lower, so a body
        // standing just above the surface still finds the water under it.
        if (m_9236_().m_6425_(at).m_76178_()) at = at.m_7495_();
        double surface = m_20186_();
        // Climbs at most 10 blocks while the fluid matches FluidTags.f_13131_, updating the
        // surface to each block's y plus its fluid height. With no matching fluid, the entity's
        // own y is returned.
        for (int i = 0; i < 10; i++) {
            var fluid = m_9236_().m_6425_(at);
            if (!fluid.m_205070_(FluidTags.f_13131_)) break;
            surface = at.m_123342_() + fluid.m_76155_(m_9236_(), at);
            at = at.m_7494_();
        }
        return surface;
    }

    @Override
    public boolean canTraverseTerrain() { return !hunt.blocksAi() && attachment() == 0 && anchor == null && (KhezuLocomotion.idle(action()) || action().equals("walk") || action().equals("run") || terrainJumpPose()); }
    @Override
    public boolean terrainJumpPose() {
        return action().startsWith("terrain_jump_");
    }
    private static String terrainAction(RideTraversal.Phase phase, boolean down) {
        // Maps traversal phases to clip suffixes: START becomes start, AIR becomes rise, LOOP
        // becomes air and LAND becomes land. NONE falls back to idle. Example: AIR with down set
        // gives terrain_jump_down_rise.
        String suffix = switch (phase) {
            case START -> "start";
            case AIR -> "rise";
            case LOOP -> "air";
            case LAND -> "land";
            case NONE -> null;
        };
        return suffix == null ? "idle" : (down ? "terrain_jump_down_" : "terrain_jump_") + suffix;
    }
    @Override
    public int terrainPhaseTicks(RideTraversal.Phase phase, boolean down, int fallback) {
        // NONE has no clip of its own, so the caller's fallback is used. Any other phase reports
        // the duration of the clip it will play.
        return phase == RideTraversal.Phase.NONE ? fallback : KhezuActions.get(terrainAction(phase, down)).duration();
    }
    @Override public void terrainPose(RideTraversal.Phase phase) { terrainPose(phase, false); }
    @Override
    public void terrainPose(RideTraversal.Phase phase, boolean down) {
        String key = terrainAction(phase, down);
        // begin is called only on a change of clip. begin resets ACTION_START and bumps SEQUENCE,
        // so calling it every tick would keep the clip at frame zero.
        if (!action().equals(key)) begin(key);
    }

    /**
     * A synced game-time stamp owned by CorpseLifecycle. It defaults to -1 in m_8097_.
     */
    private static final EntityDataAccessor<Long> FADE_START = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_244073_);
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE_START);
    public final KhezuHunt hunt = new KhezuHunt(this);
    private final RideController rideController = new KhezuRideController(this);
    @Override public RideController rideController() { return rideController; }
    public final KhezuGrab grab = new KhezuGrab(this);
    private AttachmentProfile attachmentProfile;
    @Override
    public AttachmentProfile attachmentProfile() {
        // Built on first use from the ride controller's attachment profile extended by the grab,
        // and reused afterwards. The controller and grab exist before any call can reach this.
        if (attachmentProfile == null) attachmentProfile = grab.extend(RideAttachments.profile(rideController));
        return attachmentProfile;
    }
    /**
     * Velocity driven by advanceJumpFlight during a leap. The tick counter ends the flight after
     * 100 ticks.
     */
    private Vec3 jumpVelocity = Vec3.f_82478_;
    private int jumpFlightTicks;
    /**
     * The attack a repositioning step serves, and how many repositioning steps have been taken.
     * finishPositioning allows a second one only while the count is below 2. chainDepth caps combo
     * follow-ups at two.
     */
    private String positioningAttack;
    private int positioningSteps, chainDepth;
    /**
     * The move most recently picked by choose(). continueCombatChain follows up only if the
     * finishing action is still that move.
     */
    private String combatChain;
    /**
     * Set only while continueCombatChain calls choose(). Inside that call, choose() keeps
     * chainDepth instead of resetting it to zero.
     */
    private boolean chainDispatch;
    private final GroundImpactEmitter groundImpact = new GroundImpactEmitter();
    /**
     * Synced so clients sample the same turn angle and backstep blend that KhezuAnimation.sample
     * uses on the server.
     */
    private static final EntityDataAccessor<Float> TURN_AMOUNT = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BACKSTEP_MIX = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The move to start when the current turn or run-stop clip ends. begin clears it whenever the
     * next clip is not a turn.
     */
    private String queuedAction;
    /**
     * A move chosen but not yet started. When begin actually starts it, begin commits it to the
     * move selector and spends stamina. Turns and run stops keep it alive because they lead into
     * it.
     */
    private String pendingNaturalMove;
    private final CombatMoveSelector moveSelector = new CombatMoveSelector(3, 8);
    /**
     * demo marks preview playback. savedNoAi keeps the m_21525_ value from before the first
     * preview so reviewResume can restore it.
     */
    private boolean demo;
    private boolean savedNoAi;
    /**
     * A value of -1 means playback is live. Any value of 0 or more is the frozen animation tick
     * that animationTicks and poseCache use instead of the clock.
     */
    private static final EntityDataAccessor<Float> PREVIEW = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The held prey's entity id, or -1 for none. CATCH_DISTANCE is the 0..1 blend toward the far
     * ceiling-throw clips.
     */
    private static final EntityDataAccessor<Integer> PREY = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> CATCH_DISTANCE = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
    public static final float RENDER_SCALE = 6.0F;

    public int restrainedPreyId() { return f_19804_.m_135370_(PREY); }
    public float captureDistanceBlend() { return f_19804_.m_135370_(CATCH_DISTANCE); }
    public void publishPrey(LivingEntity prey) {
        // The blend is clamp((scaled distance − 15) / 10, 0, 1). A scaled distance of 20 gives
        // 0.5, up to 15 gives 0, and 25 or more gives 1. A null prey leaves the old blend and
        // clears the id.
        if (prey != null) f_19804_.m_135381_(CATCH_DISTANCE, Mth.m_14036_((this.m_20270_(prey) / KhezuScale.FACTOR - 15.0f) / 10.0f, 0.0f, 1.0f));
        f_19804_.m_135381_(PREY, prey == null ? -1 : prey.m_19879_());
    }
    /**
     * The prey counts as hidden only while it is held and a ceiling catch or throw clip is
     * playing.
     */
    public boolean preyHidden() { return restrainedPreyId() >= 0 && (action().equals("ceiling_catch") || action().startsWith("ceiling_throw")); }
    /**
     * Returns SEQUENCE, which every begin increments. A caller can use a change in it to detect
     * that a new clip started.
     */
    public int generation() { return f_19804_.m_135370_(SEQUENCE); }
    public boolean previewPaused() { return f_19804_.m_135370_(PREVIEW) >= 0.0f; }
    public boolean demoActive() { return demo; }

    /**
     * Server-only preview control. It either starts a 1200-tick enrage with a roar or ends the
     * rage through MonsterRage and goes idle.
     */
    public void reviewRage(boolean enraged) {
        if (m_9236_().f_46443_) return;
        enrageTicks = enraged ? 1200 : 0;
        f_19804_.m_135381_(ENRAGED, enraged);
        if (!enraged) MonsterRage.finished(this);
        begin(enraged ? "roar" : "idle");
    }
    public void reviewPlay(String next, float tick) {
        // Refuses to preview while the monster is dead, blocked by the hunt or held by a status
        // effect, because those states own the action.
        if (!m_6084_() || hunt.blocksAi() || StatusEngine.controlled(this)) throw new IllegalStateException("奇怪龙当前状态不能演示");
        CreatureSoundNetwork.reset(this, true);
        // The original AI flag is saved only on the first preview, so chained previews do not
        // overwrite it with the forced value.
        if (!demo) savedNoAi = m_21525_();
        demo = true;
        m_21557_(true);
        if (attachment() == 0) m_6710_(null);
        releaseGrab();
        m_21573_().m_26573_();
        // PREVIEW is cleared before begin so begin computes its outgoing pose and timing from an
        // unpaused state. Setting it to the requested tick afterwards freezes the new clip at that
        // frame.
        f_19804_.m_135381_(PREVIEW, -1.0f);
        begin(next);
        f_19804_.m_135381_(PREVIEW, tick);
    }
    public void reviewResume() {
        // Unfreezes playback and restores the saved AI flag. A free monster then returns to idle,
        // or to cling when attached.
        f_19804_.m_135381_(PREVIEW, -1.0f);
        releaseGrab();
        if (demo) { demo = false; m_21557_(savedNoAi); }
        if (!hunt.blocksAi() && !StatusEngine.controlled(this)) begin(attachment() == 0 ? "idle" : "cling");
    }

    /**
     * The current clip name. Every pose, hit window and timer in the class is derived from it
     * together with ACTION_START.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135030_);
    /**
     * The game time at which the current clip started. Ailment restore, loading and stun recovery
     * back-date it to resume a clip part-way through.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Incremented by every begin, which invalidates both pose-cache slots and the decoded
     * transition origin.
     */
    private static final EntityDataAccessor<Integer> SEQUENCE = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
    /**
     * A bit mask of broken parts, with bit i for part i. It is written from PartHealth after each
     * hit.
     */
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
    /**
     * 0 on the ground, 1 on a wall and 2 on the ceiling, matching the values tryAttach passes
     * through pendingAttachment.
     */
    private static final EntityDataAccessor<Integer> ATTACHMENT = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135035_);
    /**
     * SURFACE_FROM and SURFACE_START hold the start of the body-tilt interpolation toward
     * attachment × 90 degrees.
     */
    private static final EntityDataAccessor<Float> SURFACE_FROM = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> SURFACE_START = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The encoded outgoing pose that the next clip blends from. TRANSITION is the blend length in
     * ticks.
     */
    private static final EntityDataAccessor<CompoundTag> ORIGIN = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> TRANSITION = SynchedEntityData.m_135353_(KhezuEntity.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final PartHealth partHealth = new PartHealth();
    /**
     * Counts ground leg staggers per part. The second one triggers a high reaction and resets the
     * count, so stored values stay 0 or 1.
     */
    private final int[] nativePartHigh = new int[PartHealth.NAMES.length];
    /**
     * The remaining ticks in a down_*_loop clip. It starts at PART_DOWN_LOOP_TICKS and counts down
     * in advancePartReaction.
     */
    private int nativeDownHold;
    /**
     * advancePartReaction can be reached from both the tick and tickMonsterKnockdown. This stamp
     * lets it run at most once per game tick.
     */
    private long nativeReactionTick = Long.MIN_VALUE;
    /**
     * Raised only during the travel call in tickNativeRidingPose. m_21515_ reads it.
     */
    private boolean reactionPhysics;
    public static final int PART_DOWN_LOOP_TICKS = 27;
    /**
     * One part entity per PartHealth name. Cooldowns map an action name to the game time at which
     * ready() accepts it again.
     */
    private final KhezuPart[] parts; private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Entity ids already damaged by the current clip. begin clears it, and each discharge volley
     * clears it so every volley can hit again.
     */
    private final Set<Integer> victims = new HashSet<>();
    public UUID hudBossId() { return boss.m_18860_(); }
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.mhr.khezu"), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Tick counters that the server tick decrements. stamina runs from 100 down to 0, after which
     * exhaustedTicks runs and then refills stamina.
     */
    private int recovery, staggerGrace, enrageTicks, stamina = 100, exhaustedTicks, roarCooldown;
    private float rageDamage;
    /**
     * The aim point taken at attack release. fireBalls, fireHeavyBall and the leap velocity read
     * it.
     */
    private Vec3 launchTarget;
    /**
     * The climb destination of a pending wall or ceiling attach. combatTick moves the body toward
     * it until the body snaps on.
     */
    private Vec3 anchor;
    private float turnStartYaw, turnAngle;
    /**
     * attachmentSupport is the block that must stay solid while clinging. resumeTurnPath is the
     * path goal restored after a navigation turn ends.
     */
    private BlockPos attachmentSupport, resumeTurnPath;
    /**
     * pendingAttachment holds the attachment value to apply on arrival. The other three are
     * tick-count deadlines or counters for clinging, backsteps and turn retries.
     */
    private int pendingAttachment, clingTicks, backstepUntil, turnRetryUntil;
    private double resumeTurnSpeed;
    private boolean released, movementBlocked, previousMovementBlocked, jumpFlight;
    /**
     * processedActionTick is the animation tick handled by the last executeAction call. Resetting
     * it to -1 in begin lets the impact test fire even when the impact falls on tick zero.
     */
    private double processedActionTick = -1.0, soundTick = -1.0;
    private int lastVolley = -1, clientSequence = -1, originSequence = -1;
    private CompoundTag originData;
    private float[][] transitionOrigin;
    /**
     * There are two cache slots, one for partial 0 (tick logic) and one for the last interpolated
     * sample. Alternating render and tick queries then do not evict each other.
     */
    private PoseCache tickPose, samplePose;
    /**
     * Cached combat volumes, rebuilt only when the pose cache, position or body yaw changes.
     */
    private List<CombatVolume> contactVolumes;
    private PoseCache contactPose;
    private Vec3 contactOrigin;
    private float contactYaw;
    @Override public CorpseLifecycle corpseLifecycle() { return corpse; }

    public float poseYaw(float partial) {
        // Clients interpolate body yaw by the render partial. The server clamps 1 + partial to [0,
        // 1], so partial 0 gives the current yaw, -1 gives last tick's, and -0.5 gives halfway,
        // which is what strikeSwept samples.
        return m_9236_().f_46443_ ? Mth.m_14189_(partial, f_20884_, f_20883_) : Mth.m_14189_(Mth.m_14036_(1 + partial, 0, 1), f_20884_, f_20883_);
    }
    @Override
    public List<CombatVolume> poseVolumes(float partial) {
        // Clients use the interpolated position for the partial, while the server uses the exact
        // current position.
        Vec3 origin = m_9236_().f_46443_ ? m_20318_(partial) : m_20182_();
        return KhezuCombatRig.volumes(combatRig(), poseMatrices(partial), origin, poseYaw(partial), surfaceAngle(partial), -1);
    }
    @Override
    public ResourceLocation combatRigId() {
        return KhezuCombatRig.ID;
    }

    @Override
    public CombatRigPose combatRigPose(float partial) {
        return KhezuCombatRig.pose(poseMatrices(partial), m_9236_().f_46443_ ? m_20318_(partial) : m_20182_(), poseYaw(partial), surfaceAngle(partial));
    }

    @Override
    public String combatAction() { return action(); }

    /**
     * The clip age in animation ticks. The partial is scaled by the action speed so interpolated
     * ages match the speed-scaled clock.
     */
    @Override
    public float combatActionAge(float partial) { return (float) animationTicks() + partial * actionSpeed(); }

    /**
     * Every part is disabled while the corpse fades, which removes all contact targets.
     */
    @Override
    public boolean combatPartEnabled(String part) { return !corpse.fading(); }
    @Override
    public List<CombatVolume> movementVolumes(float partial) {
        // Dead or attached bodies report no movement volumes, so they do not push or block other
        // movers.
        return m_6084_() && attachment() == 0 ? ConfiguredCombatBody.super.movementVolumes(partial) : List.of();
    }
    @Override
    public List<CombatVolume> activeAttackVolumes(float partial) {
        if (previewPaused() || !m_6084_()) return List.of();
        // A ride launch turns the body volume and parts 0–2 into hurt volumes for the whole
        // launch, independent of the clip's hit window.
        if (hunt.launching())
            return combatRigPose(partial).volumes(combatRig(), CombatRigProfile.Role.HURT,
                    id -> id.equals("body") || java.util.Set.of(0, 1, 2).contains(combatRig().part(id).index()));
        ActionCatalog.Move move = KhezuActions.get(action());
        float age = combatActionAge(partial);
        // Bites become active at the earlier of impact and phase 1 and stay active until 8 ticks
        // before the clip ends. Other moves are active from impact for activeWindow ticks.
        // Example: impact 20 with a window of 12 gives active ages 20 to 31.
        double start = isBite(action()) ? Math.min(move.impact(), move.phase(1)) : move.impact();
        double end = isBite(action()) ? move.duration() - 8 : move.impact() + activeWindow(action());
        // Leap air clips ignore the window and stay dangerous throughout. This mirrors the damage
        // timing in executeAction.
        if ((age < start || age >= end) && !action().endsWith("leap_air")) return List.of();
        if (isDischarge(action()))
            return List.of(CombatVolume.box(partBounds(partial)[2].m_82377_(KhezuScale.world(2.4), KhezuScale.world(1.4), KhezuScale.world(2.4))));
        // A ceiling catch attacks with part 0 only, other bites with parts 0 and 1, a tail sweep
        // with part 7, and leaps with part 2. Any other move gets an empty set and so no volumes.
        java.util.Set<Integer> parts = isBite(action())
                ? action().equals("ceiling_catch") ? java.util.Set.of(0) : java.util.Set.of(0, 1)
                : action().equals("tail_sweep") ? java.util.Set.of(7)
                : isJump(action()) || action().endsWith("leap_air") ? java.util.Set.of(2) : java.util.Set.of();
        return combatRigPose(partial).volumes(combatRig(), CombatRigProfile.Role.ATTACK,
                id -> parts.contains(combatRig().part(id).index()));
    }
    public boolean poseBlocked(Vec3 origin, Matrix4f[] matrices, float yaw, double floor) {
        // bodyClearance may raise the requested floor. Anything below origin y plus the floor is
        // treated as ground under the feet, not an obstacle.
        floor = MonsterEnvironment.bodyClearance(this, floor);
        for (CombatVolume volume : KhezuCombatRig.volumes(combatRig(), matrices, origin, yaw, 0f, -1)) {
            if (volume.part() == 3 || volume.part() == 4 || volume.part() == 5 || volume.part() == 6) continue;
            AABB box = volume.bounds();
            // Boxes lying wholly below the floor are skipped. Others have their bottom raised to
            // the floor and are grown by 0.015 before the block query.
            if (box.f_82292_ <= origin.f_82480_ + floor) continue;
            box = new AABB(box.f_82288_, Math.max(box.f_82289_, origin.f_82480_ + floor), box.f_82290_,
                    box.f_82291_, box.f_82292_, box.f_82293_).m_82406_(0.015);
            for (VoxelShape shape : m_9236_().m_186434_(this, box))
                for (AABB block : shape.m_83299_())
                    if (volume.intersects(CombatVolume.box(block))) return true;
        }
        return false;
    }
    public boolean faceSafely(float yaw) {
        float current = m_146908_();
        float delta = Mth.m_14177_(yaw - current);
        // Large turns are checked in steps of at most 3 degrees so a thin wall cannot be skipped.
        // Example: a delta of 10 degrees gives ceil(10/3) = 4 steps of 2.5 degrees.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(delta) / 3.0f));
        for (int i = 1; i <= steps; i++) {
            float candidate = current + delta * i / steps;
            // Only a free ground body is checked. A blocked step is still allowed if the turn
            // lessens existing overlap; otherwise the yaw is left unchanged and movementBlocked is
            // set for the combat code.
            if (attachment() == 0 && anchor == null && poseBlocked(m_20182_(), poseMatrices(0.0f), candidate, 0.65) && !rotationReducesOverlap(current, candidate)) { movementBlocked = true; return false; }
        }
        // The full delta is applied through face() only after every intermediate step passed.
        face(current + delta);
        return true;
    }
    private boolean rotationReducesOverlap(float current, float target) {
        // Before and after volumes come from the same matrices, so index i refers to the same body
        // volume in both lists.
        Matrix4f[] matrices = poseMatrices(0.0f);
        List<CombatVolume> before = KhezuCombatRig.volumes(combatRig(), matrices, m_20182_(), current, 0f, -1);
        List<CombatVolume> after = KhezuCombatRig.volumes(combatRig(), matrices, m_20182_(), target, 0f, -1);
        double floor = m_20182_().f_82480_ + MonsterEnvironment.bodyClearance(this, 0.65);
        for (int i = 0; i < after.size(); i++) {
            CombatVolume next = after.get(i);
            // Like the other terrain checks, this ignores parts 3–6.
            if (next.part() >= 3 && next.part() <= 6) continue;
            AABB box = next.bounds();
            if (box.f_82292_ <= floor) continue;
            box = new AABB(box.f_82288_, Math.max(box.f_82289_, floor), box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_).m_82406_(0.015);
            for (VoxelShape shape : m_9236_().m_186434_(this, box))
                for (AABB block : shape.m_83299_()) {
                    if (!next.bodyContact().overlaps(block)) continue;
                    CombatVolume old = before.get(i);
                    // The rotation is rejected if it creates a new contact or grows any existing
                    // overlap by more than 1e-6. It is accepted only when the body turns out of
                    // terrain or keeps the same depth.
                    if (!old.bodyContact().overlaps(block) || overlapSize(next.bounds(), block) > overlapSize(old.bounds(), block) + 1.0e-6) return false;
                }
        }
        return true;
    }
    private static double overlapSize(AABB a, AABB b) {
        // The product of the per-axis overlaps, each floored at 0. Example: overlaps of 1, 0.5 and
        // 2 give 1.0, and separated boxes give 0.
        return Math.max(0, Math.min(a.f_82291_, b.f_82291_) - Math.max(a.f_82288_, b.f_82288_))
                * Math.max(0, Math.min(a.f_82292_, b.f_82292_) - Math.max(a.f_82289_, b.f_82289_))
                * Math.max(0, Math.min(a.f_82293_, b.f_82293_) - Math.max(a.f_82290_, b.f_82290_));
    }
    @Override
    public void m_6478_(MoverType type, Vec3 travel) {
        // While the ride collision retracts, plain movement is used so the sweep below cannot
        // fight the retraction.
        if (RideCollision.retracting(this)) { super.m_6478_(type, travel); return; }
        // The sweep is skipped before parts exist (during construction), when f_19794_ is set, on
        // clients, when attached or anchored, and for negligible travel.
        if (parts == null || f_19794_ || m_9236_().f_46443_ || attachment() != 0 || anchor != null || travel.m_165925_() < 1e-10) {
            super.m_6478_(type, travel); return;
        }
        Vec3 origin = m_20182_();
        // When free and on the ground, the floor rises to the step height plus 0.08. Obstacles low
        // enough to step onto are then left to the inherited movement, while taller ones stop the
        // sweep.
        double safe = 1.0, floor = isFree() && m_20096_() ? Math.max(0.65, getStepHeight() + 0.08) : 0.65;
        Matrix4f[] matrices = poseMatrices(0.0f);
        floor = MonsterEnvironment.bodyClearance(this, floor);
        // Only horizontal and upward travel is swept, since downward motion belongs to the
        // inherited ground collision.
        Vec3 sweep = new Vec3(travel.f_82479_, Math.max(0, travel.f_82480_), travel.f_82481_);
        for (CombatVolume volume : KhezuCombatRig.volumes(combatRig(), matrices, origin, m_146908_(), 0f, -1)) {
            if (volume.part() >= 3 && volume.part() <= 6) continue;
            AABB box = volume.bounds().m_82369_(sweep);
            if (box.f_82292_ <= origin.f_82480_ + floor) continue;
            box = new AABB(box.f_82288_, Math.max(box.f_82289_, origin.f_82480_ + floor), box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_).m_82406_(0.015);
            for (VoxelShape shape : m_9236_().m_186434_(this, box))
                for (AABB block : shape.m_83299_()) {
                    // Each volume is cast along the travel against every nearby block. The
                    // earliest hit time, minus a tiny 0.0001 margin, becomes the allowed fraction
                    // of the move.
                    var hit = volume.bodyContact().cast(block, sweep.m_82490_(-1));
                    if (hit != null) safe = Math.min(safe, Math.max(0.0, hit.time() - 0.0001));
                }
        }
        // Only x and z are scaled. Example: a first hit at 0.4 moves 0.3999 of the horizontal
        // travel, while the vertical part is kept in full.
        super.m_6478_(type, new Vec3(travel.f_82479_ * safe, travel.f_82480_, travel.f_82481_ * safe));
        // A shortened move marks movementBlocked, sets f_19862_ and drops horizontal velocity.
        // faceSafely, selectAttack and executeAction react to these.
        if (safe < 1.0) { movementBlocked = true; f_19862_ = true; m_20334_(0, m_20184_().f_82480_, 0); }
    }
    public Matrix4f[] poseMatrices(float partial) {
        PoseCache cache = poseCache(partial);
        // Matrices are computed at most once per cached pose and stored on the cache entry.
        if (cache.matrices == null) cache.matrices = RigPoseLibrary.matrices(cache.pose);
        return cache.matrices;
    }
    public AABB[] partBounds(float partial) {
        PoseCache cache = poseCache(partial);
        Vec3 origin = m_9236_().f_46443_ ? m_20318_(partial) : m_20182_();
        // Bounds depend on position and yaw as well as the pose, so they are rebuilt when either
        // changes even if the pose cache is reused.
        if (cache.bounds == null || !origin.equals(cache.boundsOrigin) || cache.boundsYaw != poseYaw(partial)) {
            if (cache.matrices == null) cache.matrices = RigPoseLibrary.matrices(cache.pose);
            List<CombatVolume> volumes = KhezuCombatRig.volumes(combatRig(), cache.matrices, origin, poseYaw(partial), cache.angle, -1);
            cache.bounds = KhezuCombatRig.bounds(volumes, origin);
            cache.boundsOrigin = origin;
            cache.boundsYaw = poseYaw(partial);
        }
        return cache.bounds;
    }

    public KhezuEntity(EntityType<? extends KhezuEntity> type, Level level) {
        super(type, level);
        // The part array exists before any id is assigned. The m_20234_ override below relies on
        // it being non-null to number the parts.
        f_21342_ = new KhezuMoveControl(this);
        parts = new KhezuPart[PartHealth.NAMES.length];
        for (int i = 0; i < parts.length; i++) parts[i] = new KhezuPart(this, i, PartHealth.NAMES[i]);
        // Reserves a contiguous block of parts.length + 1 ids, one for the body and one per part.
        // The body takes the first id and the parts follow it.
        m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
        // Sets the value that m_7023_ swaps for shallow water to 1.
        m_274367_(1); f_21364_ = 45;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 400).m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 9).m_22268_(Attributes.f_22277_, 128).m_22268_(Attributes.f_22278_, 0.85);
    }

    @Override protected void m_8097_() {
        // PREVIEW and PREY start at -1, meaning no frozen tick and no prey. FADE_START starts at
        // -1 before CorpseLifecycle uses it.
        f_19804_.m_135372_(PREVIEW, -1.0f);
        f_19804_.m_135372_(PREY, -1);
        f_19804_.m_135372_(CATCH_DISTANCE, 0.0f);
        f_19804_.m_135372_(TURN_AMOUNT, 0.0f);
        f_19804_.m_135372_(BACKSTEP_MIX, 0.0f);
        f_19804_.m_135372_(FADE_START, -1L);
        super.m_8097_();
        // Hunt data is defined together with the action state, so every accessor has a default
        // before any tick or load reads it.
        KhezuHunt.define(f_19804_); f_19804_.m_135372_(ACTION, "idle"); f_19804_.m_135372_(ACTION_START, 0L);
        f_19804_.m_135372_(SEQUENCE, 0); f_19804_.m_135372_(BROKEN, 0); f_19804_.m_135372_(ATTACHMENT, 0);
        f_19804_.m_135372_(ENRAGED, false); f_19804_.m_135372_(SPEED, 1.0f);
        f_19804_.m_135372_(ORIGIN, new CompoundTag()); f_19804_.m_135372_(TRANSITION, 0);
        f_19804_.m_135372_(SURFACE_FROM, 0.0f); f_19804_.m_135372_(SURFACE_START, 0L);
    }

    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        // Parts get the ids that follow the body's, matching the block reserved in the
        // constructor. The null check covers the super constructor, which runs before parts is
        // assigned.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].m_20234_(id + i + 1);
    }
    @Override public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Parts are removed with the body. The contact-volume cache is dropped so it holds no
        // stale volumes.
        if (parts != null) for (KhezuPart part : parts) part.m_142687_(reason);
        contactVolumes = null;
    }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) {}
    @Override public boolean m_7337_(Entity other) {
        // The body never collides with its own part entities.
        return (!(other instanceof KhezuPart part) || part.getParent() != this) && super.m_7337_(other);
    }
    public static boolean validTarget(LivingEntity target) {
        return MonsterDecisionRuntime.targetable(target);
    }
    @Override public boolean m_6779_(LivingEntity target) { return validTarget(target) && super.m_6779_(target); }
    @Override public void m_6710_(LivingEntity target) {
        // Invalid targets are stored as null. While the hunt blocks AI, only a controlled hunt may
        // set a target. The null check on hunt covers calls made before field initialisers run.
        super.m_6710_((validTarget(target) && (hunt == null || !hunt.blocksAi() || hunt.controlled())) ? target : null);
    }
    @Override public AABB m_6921_() {
        AABB box = m_20191_();
        // Grows the body box to enclose every part box, so wide poses are not culled by the
        // smaller base box.
        if (parts != null) for (KhezuPart part : parts) box = box.m_82367_(part.m_20191_());
        return box;
    }

    public String action() { return f_19804_.m_135370_(ACTION); }
    public int attachment() { return f_19804_.m_135370_(ATTACHMENT); }
    public boolean enraged() { return f_19804_.m_135370_(ENRAGED); }
    public int brokenParts() { return f_19804_.m_135370_(BROKEN); }
    /**
     * Clamped at 0 so a start stamp later than the current game time never produces a negative
     * age.
     */
    public long actionTicks() { return Math.max(0L, m_9236_().m_46467_() - f_19804_.m_135370_(ACTION_START)); }
    public float actionSpeed() { return f_19804_.m_135370_(SPEED); }
    public double animationTicks() {
        // A frozen preview returns the stored tick unchanged. Otherwise real ticks are scaled by
        // speed, so 20 ticks at the enraged speed of 1.3 give 26.
        return previewPaused() ? f_19804_.m_135370_(PREVIEW) : actionTicks() * actionSpeed();
    }
    public float[][] pose(float partial) {
        return poseCache(partial).pose;
    }
    private PoseCache poseCache(float partial) {
        long gameTime = m_9236_().m_46467_();
        long start = f_19804_.m_135370_(ACTION_START);
        int sequence = f_19804_.m_135370_(SEQUENCE);
        int transition = f_19804_.m_135370_(TRANSITION);
        int attached = attachment();
        float surfaceAngle = surfaceAngle(partial);
        float actionSpeed = actionSpeed();
        String action = action();
        CompoundTag originTag = f_19804_.m_135370_(ORIGIN);
        // A body counts as grounded on the ground, or when free, not in m_20068_ mode, not rising,
        // and with blocks found 0.06 below its box. This keeps grounded foot placement during
        // brief contact loss.
        boolean grounded = m_20096_() || attachment() == 0 && !m_20068_() && m_20184_().f_82480_ <= 0.0
                && m_9236_().m_186434_(this, m_20191_().m_82386_(0.0, -0.06, 0.0)).iterator().hasNext();
        boolean death = action.equals("death") || action.equals("captured");
        // A death or capture clip counts as completed 8 animation ticks after its duration.
        // Example: a 100-tick clip at speed 1 completes after more than 108 ticks.
        boolean completed = death && (actionTicks() + partial) * actionSpeed > KhezuActions.get(action).duration() + 8;
        // A finished death or capture pose stays valid across ticks; other poses are keyed by tick and partial.
        PoseCache cache = partial == 0.0f ? tickPose : samplePose;
        // The cached pose is reused only if every input matches. originTag is compared by
        // identity, so any newly set ORIGIN tag invalidates it. A completed death pose skips the
        // time check.
        if (cache != null && cache.sequence == sequence && cache.start == start
                && cache.speed == actionSpeed && cache.action.equals(action) && cache.transition == transition
                && cache.originTag == originTag && cache.attachment == attached && cache.grounded == grounded
                && cache.angle == surfaceAngle && (completed && cache.completedAnimation || cache.gameTime == gameTime && cache.partial == partial)) return cache;
        float time = previewPaused() ? f_19804_.m_135370_(PREVIEW) : (actionTicks() + partial) * actionSpeed;
        if (action.equals("topple") && StatusEngine.active(this, StatusType.STUN)) {
            double[] phase = KhezuActions.get("topple").phases();
            // While stunned, the topple clip loops between phase 1 and phase 2. Example: phases 20
            // and 40 at time 55 give 20 + (35 mod 20) = 35.
            if (time >= phase[1]) time = (float) (phase[1] + (time - phase[1]) % (phase[2] - phase[1]));
        }
        float[][] result = KhezuAnimation.sample(action, time, f_19804_.m_135370_(TURN_AMOUNT), f_19804_.m_135370_(BACKSTEP_MIX));
        // Ceiling throw clips blend toward their far variants by the published catch-distance
        // blend.
        if (action.equals("ceiling_throw") || action.equals("ceiling_after_throw"))
            result = RigPoseLibrary.blend(result, KhezuAnimation.sample(action + "_far", time, 0.0f, 0.0f), f_19804_.m_135370_(CATCH_DISTANCE));
        // Grounding corrections apply only on flat ground and outside airborne clips, leaps,
        // takeoff and terrain jumps.
        boolean ground = attached == 0 && Math.abs(surfaceAngle) < 0.01 && grounded && !isAirPhase(action) && !isJump(action) && !action.equals("takeoff") && !action.startsWith("terrain_jump_");
        if (ground) result = KhezuAnimation.grounded(action, time, result);
        // During a preview the transition is treated as finished, because its clock equals the
        // transition length.
        double transitionClock = previewPaused() ? transition : actionTicks() + partial;
        if (transition > 0 && transitionClock < transition) {
            float fraction = Mth.m_14036_((float) (transitionClock / transition), 0.0f, 1.0f);
            // Smoothstep easing. Example: a 6-tick transition at clock 3 gives a raw fraction of
            // 0.5 and an eased fraction of 0.5, while clock 1.5 gives 0.25 raw and 0.156 eased.
            fraction = fraction * fraction * (3.0f - 2.0f * fraction);
            // Blends from the outgoing pose stored at begin() into the new clip's pose.
            result = RigPoseLibrary.blend(KhezuAnimation.outgoing(originTag, transitionOrigin(sequence), (float) transitionClock), result, fraction);
        }
        // Foot grounding runs last so it is not undone by the transition blend.
        if (ground && KhezuAnimation.footSupport(action)) result = RigPoseLibrary.ground(result, true);
        cache = new PoseCache();
        cache.gameTime = gameTime;
        cache.start = start;
        cache.sequence = sequence;
        cache.transition = transition;
        cache.originTag = originTag;
        cache.attachment = attached;
        cache.partial = partial;
        cache.angle = surfaceAngle;
        cache.speed = actionSpeed;
        cache.grounded = grounded;
        cache.completedAnimation = completed;
        cache.action = action;
        cache.pose = result;
        // Tick-time and interpolated samples use separate slots, so neither evicts the other.
        if (partial == 0.0f) tickPose = cache; else samplePose = cache;
        return cache;
    }
    private float[][] transitionOrigin(int sequence) {
        // The stored outgoing pose is decoded again only when the sequence or the tag object
        // changes.
        if (transitionOrigin == null || originSequence != sequence || originData != f_19804_.m_135370_(ORIGIN)) {
            originData = f_19804_.m_135370_(ORIGIN);
            transitionOrigin = RigPoseLibrary.decode(originData);
            originSequence = sequence;
        }
        return transitionOrigin;
    }
    public KhezuPart part(int index) { return parts[index]; }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // Passengers are placed only while the hunt controls the body. Otherwise the method
        // returns before positioning them.
        if (!m_20363_(passenger) || !hunt.controlled()) return;
        Vec3 ride = hunt.riderPosition(0f);
        // On the server, a failed mount-step clearance check ends the ride instead of moving the
        // rider into terrain.
        if (!m_9236_().f_46443_ && hunt.mounting() && !hunt.clearMountStep(passenger, passenger.m_20182_(), ride)) { hunt.exitRide(); return; }
        // Clears the rider's f_19789_ before placing it at the computed ride point.
        passenger.f_19789_ = 0f;
        move.m_20372_(passenger, ride.f_82479_, ride.f_82480_, ride.f_82481_);
    }
    @Override public Vec3 m_7688_(LivingEntity passenger) { return hunt.dismountPosition(passenger); }
    @Override public ItemStack m_142340_() { return new ItemStack(Mhr.EGG.get()); }
    @Override public int m_8085_() { return 35; }
    @Override public int m_21529_() { return 8; }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override public boolean m_6785_(double distance) { return false; }

    @Override public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Once captured, each call with a player claims the capture reward using the current
        // broken-part mask.
        if (hunt.captured()) hunt.rewards.claimCapture(player, brokenParts());
    }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); boss.m_6539_(player); }

    @Override protected void m_8099_() {
        // The anonymous goal at priority 0 holds the move, look and jump flags while the hunt
        // blocks AI. Lower-priority goals cannot run in that time.
        f_21345_.m_25352_(0, new FindShoreGoal(this));
        f_21345_.m_25352_(0, new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); }
            @Override public boolean m_8036_() { return hunt.blocksAi(); }
            @Override public boolean m_183429_() { return true; }
        });
        f_21345_.m_25352_(1, new FloatGoal(this) {
            @Override
            public boolean m_8036_() {
                // FloatGoal runs only in deep water and never during a demo or a hunt block.
                return !demo && !hunt.blocksAi() && deepWater() && super.m_8036_();
            }
        });
        // The natural AI goal runs only outside deep water, demos and hunt blocks. Its
        // clear-target callback stops navigation, combatTick is passed as its combat step, and its
        // last callback drops queued moves and any wall or ceiling attachment.
        f_21345_.m_25352_(1, new MonsterNaturalAiGoal(this, () -> !demo && !deepWater() && !hunt.blocksAi(),
                () -> !isFree(), this::m_5448_, KhezuEntity::validTarget, () -> {
            m_6710_(null);
                    m_21573_().m_26573_();
        }, this::combatTick, () -> {
            queuedAction = null;
            pendingNaturalMove = null;
            if (!demo && (attachment() != 0 || anchor != null)) detach();
        }));
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean m_8036_() {
                return !demo && m_5448_() == null && isFree() && attachment() == 0 && !hunt.blocksAi() && super.m_8036_();
            }
            @Override
            public boolean m_8045_() {
                // Once started, a stroll stays active while a turn clip plays, so the turn is not
                // cut off mid-clip.
                return !demo && m_5448_() == null && !hunt.blocksAi() && (KhezuTurning.turning(action()) || isFree() && super.m_8045_());
            }
            @Override
            public void m_8041_() { if (!KhezuTurning.turning(action())) super.m_8041_(); }
        });
        f_21345_.m_25352_(8, new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
            @Override
            public boolean m_8036_() { return !demo && m_5448_() == null && isFree() && m_20096_() && attachment() == 0 && !hunt.blocksAi() && f_19796_.m_188503_(120) == 0; }
            @Override public void m_8056_() {
                // The turn offset is 45 plus m_188503_(100) degrees, to a side chosen by
                // m_188499_. The goal lasts as long as the resulting turn clip.
                beginNavigationTurn(m_146908_() + (f_19796_.m_188499_() ? 1 : -1) * (45 + f_19796_.m_188503_(100)), 0.7);
            }
            @Override
            public boolean m_8045_() { return KhezuTurning.turning(action()); }
        });
        f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
            // Target-acquisition goals are disabled during demos and hunt blocks, so a preview or
            // capture is not pulled into combat.
            @Override public boolean m_8036_() { return !demo && !hunt.blocksAi() && super.m_8036_(); }
        });
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false, null) {
            @Override public boolean m_8036_() { return !demo && !hunt.blocksAi() && super.m_8036_(); }
        });
    }

    @Override public void m_8119_() {
        // The riding-pose tick runs first, and RideCollision reacts to the resulting position
        // afterwards.
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    private void tickNativeRidingPose() {
        // With m_21525_ set, falling reaction clips still get a zero-input travel step.
        // reactionPhysics lets that step pass the m_21515_ check.
        if (!m_9236_().f_46443_ && m_21525_() && m_6084_() && !previewPaused() && (partFalling(action()) || action().equals("fall"))) {
            reactionPhysics = true;
            try { m_7023_(Vec3.f_82478_); } finally { reactionPhysics = false; }
        }
        // Last tick's block flag is kept for selectAttack, and the flag is cleared so only this
        // tick's sweeps set it.
        previousMovementBlocked = movementBlocked;
        movementBlocked = false;
        MonsterTerrainNavigation.beforeTick(this);
        // A target that stopped being valid is dropped together with navigation and any held prey.
        if (!m_9236_().f_46443_ && m_5448_() != null && !validTarget(m_5448_())) {
            m_6710_(null);
            m_21573_().m_26573_();
            if (grab.holding()) releaseGrab();
        }
        super.m_8119_();
        if (!m_9236_().f_46443_ && jumpFlight) advanceJumpFlight();
        if (!m_9236_().f_46443_) corpse.tick(!m_6084_() || hunt.captured(), hunt.rewards.allClaimed());
        if (parts == null) return;
        if (!m_9236_().f_46443_) {
            if (f_19797_ == 1) {
                // On the first tick, a den resident gets its restriction home from persistent data
                // with a radius of 40.
                if (getPersistentData().m_128471_("MhrDenResident"))
                    m_21446_(BlockPos.m_122022_(getPersistentData().m_128454_("MhrDenHome")), 40);
                // A zero start stamp would make actionTicks count from world start, so it is set
                // to the current game time instead.
                if (f_19804_.m_135370_(ACTION_START) == 0L) f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
            }
            // The boss bar shows health as a 0..1 fraction and turns red while enraged.
            boss.m_142711_(Mth.m_14036_(m_21223_() / m_21233_(), 0f, 1f));
            boss.m_8321_(false);
            boss.m_6451_(enraged() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.WHITE);
            if (staggerGrace > 0) staggerGrace--;
            if (recovery > 0) recovery--;
            if (roarCooldown > 0) roarCooldown--;
            // When enrage expires, the synced flag is cleared and MonsterRage is told. When
            // exhaustion ends, stamina refills to 100.
            if (enrageTicks > 0 && --enrageTicks == 0) { f_19804_.m_135381_(ENRAGED, false); MonsterRage.finished(this); }
            if (exhaustedTicks > 0 && --exhaustedTicks == 0) stamina = 100;
            MonsterKnockdown.observeNativeDown(this, nativeKnockdownPose());
            // While knockdown protection or stagger grace holds, accumulated stagger is discarded
            // so it cannot trigger a reaction when the protection lapses.
            if (MonsterKnockdown.protectedFromBuildup(this) || staggerGrace > 0) partHealth.resetStagger();
            // Status control and knockdown ticks come first. While either reports a reaction, no
            // attack, hunt or locomotion logic runs this tick.
            boolean reacting = StatusEngine.controlled(this) || MonsterKnockdown.tick(this);
            if (!reacting && !previewPaused() && m_6084_() && !hunt.blocksAi()) {
                if (partReaction(action())) {
                    advancePartReaction();
                    reacting = true;
                } else if (m_21525_() && nativeKnockdownPose()) {
                    tickMonsterKnockdown();
                    reacting = true;
                }
            }
            // Enraged, free, grounded monsters roar whenever MonsterRage hands out a roar, with a
            // 400-tick roar cooldown.
            if (!reacting && enraged() && !hunt.blocksAi() && isFree() && attachment() == 0 && m_20096_()
                    && MonsterRage.takeRoar(this)) {
                begin("roar");
                roarCooldown = 400;
            }
            if (!reacting) hunt.tick();
            // A dead body that is not yet playing the death clip starts it once.
            if (!m_6084_()) { if (!action().equals("death")) begin("death"); }
            else if (!reacting && (!m_21525_() || demo) && !previewPaused() && !hunt.blocksAi() && !MonsterTerrainNavigation.active(this)) {
                updatePhysicalState();
                if (!deepWater()) {
                    // Attacks execute only for busy clips or demos, and not while climbing toward
                    // an anchor on the ground. Deep water skips both execution and finishing.
                    if ((!isFree() || demo) && (anchor == null || attachment() != 0)) executeAction(m_5448_());
                    finishAction();
                }
                // Free target-less movement switches between walk and idle by horizontal speed.
                if (!demo && m_5448_() == null && isFree())
                    setLocomotion(m_20184_().m_165925_() > 0.00015 ? "walk" : "idle");
            }
            // A finished idle clip with nothing else to do swaps to an alternate idle to vary the
            // loop.
            if (!reacting && !demo && !hunt.blocksAi() && m_5448_() == null && KhezuLocomotion.idle(action()) && m_21573_().m_26571_() && animationTicks() >= KhezuActions.get(action()).duration())
                begin(KhezuLocomotion.alternateIdle(action()));
        }
        // Fading corpses collapse their part boxes to a single point.
        AABB[] bounds = partBounds(0.0f);
        // Part boxes are refreshed from this tick's pose on both sides. A fading corpse collapses
        // them to a point.
        for (int i = 0; i < parts.length; i++) parts[i].place(corpse.fading() ? new AABB(m_20182_(), m_20182_()) : bounds[i]);
        if (!m_9236_().f_46443_ && !previewPaused()) {
            double now = animationTicks();
            // Sounds keyed to animation ticks between the last and current tick are played, so
            // none are skipped or repeated.
            SoundCatalog.play(this, soundTick, now);
            soundTick = now;
        }
    }

    @Override public void beginMonsterKnockdown() {
        // Does nothing once the monster is dead or captured. A rider is dismounted before the
        // knockdown starts.
        if (!m_6084_() || hunt.captured()) return;
        if (hunt.controlled()) hunt.exitRide();
        // Part -1 takes the default branch of beginPartKnockdown and so falls to the right on the
        // ground.
        beginPartKnockdown(-1);
    }
    @Override public boolean receiveStatusDamage(DamageSource source, float amount) {
        // Status damage skips the part and sharpness routing and goes straight to the inherited
        // damage handling.
        return m_6084_() && !hunt.captured() && super.m_6469_(source, amount);
    }
    @Override public boolean canStartAilment() {
        // Ailments start only on a free ground body that is not anchored or blocked by the hunt.
        return m_6084_() && m_20096_() && attachment() == 0 && anchor == null && !hunt.blocksAi();
    }
    @Override public int beginAilment(StatusType type) {
        releaseGrab();
        m_21573_().m_26573_();
        String next = switch (type) {
            case SLEEP -> "sleep_start";
            case PARALYSIS -> "trap_start";
            default -> "topple";
        };
        begin(next);
        f_19804_.m_135381_(SPEED, 1.0f);
        m_20242_(false);
        // Sleep reports its start clip duration to StatusEngine. Paralysis and other statuses
        // report 0.
        return type == StatusType.SLEEP ? KhezuActions.get(next).duration() : 0;
    }
    @Override public void tickAilment(StatusType type, int age) {
        // Start clips give way to their loops once they finish. Speed is forced to 1 so enrage
        // does not speed up ailment clips.
        if (type == StatusType.SLEEP && action().equals("sleep_start") && animationTicks() >= KhezuActions.get(action()).duration())
            begin("sleep_loop");
        if (type == StatusType.PARALYSIS && action().equals("trap_start") && animationTicks() >= KhezuActions.get(action()).duration())
            begin("trap_loop");
        f_19804_.m_135381_(SPEED, 1.0f);
    }
    @Override public int endAilment(StatusType type) {
        if (type == StatusType.SLEEP) {
            begin("sleep_end");
            f_19804_.m_135381_(SPEED, 1.0f);
            return KhezuActions.get("sleep_end").duration();
        }
        if (type == StatusType.STUN) {
            double[] phase = KhezuActions.get("topple").phases();
            begin("topple");
            f_19804_.m_135381_(SPEED, 1.0f);
            // Stun recovery back-dates the topple clip to phase 2 and returns the remaining ticks
            // up to phase 3. Example: phases 40 and 60 give a 20-tick recovery.
            f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_() - (long) Math.ceil(phase[2]));
            return (int) Math.ceil(phase[3] - phase[2]);
        }
        begin("idle");
        return 0;
    }
    @Override public void finishAilment() { if (m_6084_()) begin("idle"); }
    @Override public void restoreAilment(StatusType type, int age, int held) {
        // With held > 0, the ending is replayed and back-dated by total − held. Example: a 30-tick
        // ending with 10 ticks already held starts 20 ticks in.
        if (held > 0) {
            int total = endAilment(type);
            f_19804_.m_135381_(ACTION_START, f_19804_.m_135370_(ACTION_START) - Math.max(0, total - held));
            return;
        }
        // Otherwise the ailment restarts and the clip is back-dated by its saved age before
        // tickAilment picks the right loop.
        beginAilment(type);
        f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_() - age);
        tickAilment(type, age);
    }

    @Override public boolean nativeKnockdownPose() {
        // Lists every clip MonsterKnockdown should treat as a knockdown, both the status topple
        // and fall and the part-driven falls and downs.
        return action().equals("topple")
                || action().equals("fall")
                || action().startsWith("down_left_") || action().startsWith("down_right_")
                || partFalling(action()) || action().equals("fall_land_native");
    }
    private static boolean partFalling(String action) {
        return action.equals("fall_start") || action.equals("fall_turn") || action.equals("fall_loop")
                || action.equals("wall_fall_start") || action.equals("ceiling_fall_start")
                || action.equals("ceiling_fall_turn");
    }
    /**
     * Part reactions include the falls, downs, large flinches and neck and wing hurts. The tick
     * advances them through advancePartReaction.
     */
    private static boolean partReaction(String action) {
        return partFalling(action) || action.equals("fall_land_native")
                || action.startsWith("down_left_") || action.startsWith("down_right_")
                || action.startsWith("flinch_large_") || action.equals("hurt_neck") || action.equals("hurt_wing")
                || action.startsWith("fly_hurt_");
    }
    public int partHighCount(int part) { return nativePartHigh[part]; }
    /**
     * Drops every pending intent that could steer the body after a reaction: grab, navigation,
     * queued and chained moves, leap flight, deadlines, movement inputs and the victim list.
     */
    private void cancelPartIntent() {
        releaseGrab();
        m_21573_().m_26573_();
        MonsterTerrainNavigation.cancel(this);
        combatChain = positioningAttack = pendingNaturalMove = queuedAction = null;
        chainDepth = positioningSteps = 0;
        resumeTurnPath = null;
        jumpFlight = false;
        jumpVelocity = Vec3.f_82478_;
        launchTarget = null;
        turnRetryUntil = backstepUntil = 0;
        m_7910_(0f); m_21564_(0f); m_21570_(0f);
        victims.clear();
    }
    private void beginPartKnockdown(int part) {
        int stance = attachment();
        // Counts as airborne when attached or not on the ground. The attached stance also decides
        // which fall clip plays.
        boolean air = stance != 0 || !m_20096_();
        cancelPartIntent();
        // Clears any attachment or anchor before the reaction so the body falls freely.
        if (stance != 0 || anchor != null) {
            anchor = null;
            attachmentSupport = null;
            clingTicks = pendingAttachment = 0;
            setAttachment(0);
        }
        nativeDownHold = PART_DOWN_LOOP_TICKS;
        m_20242_(false);
        // Vertical velocity is capped at 0, so a knockdown never keeps an upward launch.
        m_20334_(0, Math.min(0.0, m_20184_().f_82480_), 0);
        // Ceiling stances use ceiling_fall_start, walls wall_fall_start and other airborne states
        // fall_start. On the ground, part 5 falls left and every other part, including -1, falls
        // right.
        begin(air ? (stance == 2 ? "ceiling_fall_start" : stance == 1 ? "wall_fall_start" : "fall_start")
                : part == 5 ? "down_left_start" : "down_right_start");
    }
    private void beginPartReaction(int part, Vec3 point, boolean fullBreak, boolean high) {
        // Hits taken while attached or airborne, and leg hits that fully break or escalate high,
        // become knockdowns instead of flinches.
        if (attachment() != 0 || !m_20096_() || (part == 5 || part == 6) && (fullBreak || high)) {
            beginPartKnockdown(part);
            return;
        }
        cancelPartIntent();
        // Part 0 and parts 3–4 have their own hurt clips unless the part fully broke.
        if (!fullBreak && part == 0) begin("hurt_neck");
        else if (!fullBreak && (part == 3 || part == 4)) begin("hurt_wing");
        else {
            // The hit point is turned into body-local space by rotating its offset by the body
            // yaw.
            Vec3 local = point.m_82546_(m_20182_()).m_82524_(m_146908_() * 0.017453292F);
            // Near-centre hits count as front. When forward distance outweighs sideways, positive
            // z is front and negative z is back_left or back_right by x sign. Otherwise the hit is
            // left or right. Example: local (0.5, 0, −3) gives back_left.
            String side = local.m_165925_() < 0.001 ? "front"
                    : Math.abs(local.f_82479_) < Math.abs(local.f_82481_) ? local.f_82481_ >= 0 ? "front"
                    : local.f_82479_ >= 0 ? "back_left" : "back_right"
                    : local.f_82479_ >= 0 ? "left" : "right";
            begin("flinch_large_" + side);
        }
    }
    private void advancePartReaction() {
        // Runs at most once per game tick, even though the tick and tickMonsterKnockdown can both
        // reach it.
        if (nativeReactionTick == m_9236_().m_46467_()) return;
        nativeReactionTick = m_9236_().m_46467_();
        m_21573_().m_26573_();
        String action = action();
        double now = animationTicks();
        int duration = KhezuActions.get(action).duration();
        if (action.equals("fall_loop")) {
            // fall_loop waits for ground or water contact and then lands.
            if (m_20096_() || m_20072_()) begin("fall_land_native");
            return;
        }
        // Down loops hold for nativeDownHold ticks (27 from a fresh knockdown) before their
        // matching _end clip.
        if (action.endsWith("_loop") && (action.startsWith("down_left_") || action.startsWith("down_right_"))) {
            if (nativeDownHold > 0) nativeDownHold--;
            if (nativeDownHold <= 0) begin(action.replace("_loop", "_end"));
            return;
        }
        if (now < duration) return;
        // Finished clips chain fall_start → fall_turn → fall_loop or fall_land_native →
        // down_right_loop. Start clips go to their loops, and any other finished reaction returns
        // to idle.
        String next = switch (action) {
            case "fall_start" -> "fall_turn";
            case "wall_fall_start" -> "fall_loop";
            case "ceiling_fall_start" -> "ceiling_fall_turn";
            case "fall_turn", "ceiling_fall_turn" -> m_20096_() || m_20072_() ? "fall_land_native" : "fall_loop";
            case "fall_land_native" -> "down_right_loop";
            case "down_left_start" -> "down_left_loop";
            case "down_right_start" -> "down_right_loop";
            default -> "idle";
        };
        begin(next);
    }

    @Override public boolean tickMonsterKnockdown() {
        // Part reactions report whether they are still a knockdown pose after advancing.
        if (partReaction(action())) {
            advancePartReaction();
            return nativeKnockdownPose();
        }
        m_20242_(false);
        if (action().equals("fall")) {
            // A status fall becomes a topple on touching ground or water and reports as still
            // reacting.
            if (m_20096_() || m_20072_()) begin("topple");
            return true;
        }
        if (!action().equals("topple")) return false;
        // Topple holds until its clip ends, then goes idle and returns false so normal logic
        // resumes the same tick.
        if (animationTicks() >= KhezuActions.get("topple").duration()) begin("idle");
        else return true;
        return false;
    }

    public boolean isFree() {
        // Free clips can be interrupted by navigation and new attacks. cling counts as free, so
        // clinging bodies select wall and ceiling moves.
        return KhezuLocomotion.idle(action()) || action().equals("walk") || action().equals("run") || action().equals("cling") || action().equals("tired");
    }

    private void setLocomotion(String next) {
        // Any idle variant already counts as idle, so an alternate idle is not replaced by the
        // default one.
        if (next.equals("idle") && KhezuLocomotion.idle(action())) return;
        if (!action().equals(next)) begin(next);
    }

    public void begin(String next) {
        CreatureSoundNetwork.reset(this, false);
        // The outgoing pose is captured before the action changes. The next clip blends from it
        // over the transition.
        float[][] currentPose = pose(0f);
        CompoundTag origin = KhezuAnimation.origin(currentPose, action(), (float) animationTicks(),
                actionSpeed(), f_19804_.m_135370_(TURN_AMOUNT), f_19804_.m_135370_(BACKSTEP_MIX));
        // Records whether the outgoing pose was a grounded one, so the blend can match grounded
        // and airborne poses.
        origin.m_128379_("grounded", attachment() == 0 && m_20096_() && !isAirPhase(action()) && !isJump(action()) && !action().equals("takeoff") && !action().startsWith("terrain_jump_"));
        // A plain idle request becomes the idle variant that best matches the current pose and
        // combat state. Demos keep the requested idle.
        if (next.equals("idle") && !demo) next = KhezuLocomotion.idle(currentPose, validTarget(m_5448_()) && !hunt.controlled());
        // Any clip that is not a leap or air phase ends leap flight and restores gravity.
        if (!isJump(next) && !isAirPhase(next)) { if (jumpFlight) m_20242_(false); jumpFlight = false; jumpVelocity = Vec3.f_82478_; }
        // A terminal state must be the final word; no stale subsystem may keep steering behind it.
        if (partReaction(next) || Set.of("stagger", "topple", "death", "captured").contains(next)
                || next.startsWith("sleep_") || next.startsWith("ride_")) {
            // These terminal clips clear chained and repositioning moves so a combo does not
            // resume after them.
            positioningAttack = combatChain = null; positioningSteps = chainDepth = 0;
        }
        f_19804_.m_135381_(BACKSTEP_MIX, 0f);
        // Turn clips record their start yaw and angle. Every other clip drops the queued move,
        // which is only meant to follow a turn.
        if (KhezuTurning.turning(next)) { turnStartYaw = m_146908_(); turnAngle = KhezuTurning.angle(next);
            f_19804_.m_135381_(TURN_AMOUNT, turnAngle); }
        else queuedAction = null;
        // Starting anything other than a terrain jump cancels terrain navigation, which would
        // otherwise keep posing the body.
        if (!next.startsWith("terrain_jump_")) MonsterTerrainNavigation.cancel(this);
        KhezuActions.get(next);
        groundImpact.reset();
        // A held prey is released unless the new clip is the catch or a throw that uses it.
        if (grab.holding() && !next.equals("ceiling_catch") && !next.startsWith("ceiling_throw")) releaseGrab();
        f_19804_.m_135381_(ORIGIN, origin);
        // Stagger blends in over 3 ticks, and every other clip over the rig's blend length rounded
        // up.
        f_19804_.m_135381_(TRANSITION, next.equals("stagger") ? 3 : (int) Math.ceil(KhezuCombatRig.BLEND_TICKS));
        // Part reactions always play at speed 1. Other clips run 1.3× while enraged, except death
        // and topple, and are then scaled by the status action rate.
        f_19804_.m_135381_(SPEED, partReaction(next) ? 1.0F
                : (enraged() && !next.equals("death") && !next.equals("topple") ? 1.3F : 1.0F) * StatusEngine.actionRate(this));
        f_19804_.m_135381_(ACTION, next); f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
        // Bumping the sequence invalidates pose caches. The per-clip counters and victim list
        // reset for the new clip.
        f_19804_.m_135381_(SEQUENCE, f_19804_.m_135370_(SEQUENCE) + 1);
        released = false; processedActionTick = soundTick = -1; lastVolley = -1; victims.clear();
        // The chosen move is committed to the selector and charged stamina (15 for discharges, 8
        // for others) only when it actually starts.
        if (next.equals(pendingNaturalMove)) {
            moveSelector.commit(next, attackFamily(next));
            spendStamina(isDischarge(next) ? 15 : 8);
            pendingNaturalMove = null;
        } else if (!KhezuTurning.turning(next) && !next.startsWith("run_stop_")) pendingNaturalMove = null;
        // Non-locomotion clips stop navigation and movement inputs. Ground clips that are not
        // airborne also lose horizontal velocity so root motion alone moves them.
        if (!next.equals("walk") && !next.equals("run")) {
            m_21573_().m_26573_(); m_7910_(0f); m_21564_(0f); m_21570_(0f);
            if (attachment() == 0 && !isAirPhase(next) && !isJump(next) && !next.startsWith("terrain_jump_")) m_20334_(0, m_20184_().f_82480_, 0);
        }
    }

    private void finishAction() {
        // A finished backstep hands over to finishPositioning, which may start the attack it was
        // positioning for.
        if (action().startsWith("backstep_") && animationTicks() >= KhezuActions.get(action()).duration()) { finishPositioning(); return; }
        // A finished turn or run stop hands over to the queued action in a single begin().
        if (KhezuTurning.turning(action()) || action().startsWith("run_stop_")) {
            // A turn or run stop waits for its clip to end before handing over.
            if (animationTicks() < KhezuActions.get(action()).duration()) return;
            boolean runningStop = action().startsWith("run_stop_");
            String next = queuedAction; queuedAction = null;
            if (demo) begin("idle");
            else if (m_21525_() || hunt.blocksAi() || !validTarget(m_5448_()) || next == null || !ready(next) || !surfaceFits(next) || !next.equals("walk") && !next.equals("run") && (!m_142582_(m_5448_()) || !KhezuAttackPlan.reachable(this, m_5448_(), next))) {
                begin(attachment() == 0 ? "idle" : "cling");
                // A navigation turn restores the path it interrupted at the saved speed.
                if (resumeTurnPath != null) { m_21573_().m_26519_(resumeTurnPath.m_123341_() + 0.5, resumeTurnPath.m_123342_(), resumeTurnPath.m_123343_() + 0.5, resumeTurnSpeed); resumeTurnPath = null; }
            } else if (runningStop && prepareFacing(next, KhezuAttackPlan.facingPoint(this, m_5448_(), next))) {
                // A run stop first turns toward the queued attack, which starts once the turn ends.
            } else {
                // Queued walk and run also restart pathing toward the target at 1.25 for run and
                // 0.95 for walk.
                begin(next);
                if (next.equals("walk") || next.equals("run")) m_21573_().m_5624_(m_5448_(), next.equals("run") ? 1.25 : 0.95);
            }
            return;
        }
        // A ceiling throw continues into its matching after-throw clip.
        if (action().equals("ceiling_throw") && animationTicks() >= KhezuActions.get(action()).duration()) { begin("ceiling_after_throw"); return; }
        if (action().equals("ceiling_throw_far") && animationTicks() >= KhezuActions.get(action()).duration()) { begin("ceiling_after_throw_far"); return; }
        if (demo) {
            ActionCatalog.Move move = KhezuActions.get(action());
            // Demo clips that do not loop return to idle or cling when they finish.
            if (!move.loop() && animationTicks() >= move.duration()) begin(attachment() == 0 ? "idle" : "cling");
            return;
        }
        // Free clips, death, air phases and climbs toward an anchor are not finished here.
        if (isFree() || action().equals("death") || isAirPhase(action()) || anchor != null && attachment() == 0) return;
        ActionCatalog.Move move = KhezuActions.get(action());
        if (animationTicks() < move.duration()) return;
        // A leap that was released but has not landed continues as its _air clip.
        if (isJump(action()) && released && !m_20096_()) begin(action() + "_air");
        else {
            // The finished move goes on cooldown until the current time plus its cooldown.
            // Exhaustion adds a 15-tick recovery that forces idle.
            cooldowns.put(action(), m_9236_().m_46467_() + move.cooldown());
            recovery = exhaustedTicks > 0 ? 15 : 0;
            if (m_21525_() || hunt.blocksAi() || !validTarget(m_5448_()) || recovery != 0) begin(attachment() == 0 ? "idle" : "cling");
            else if (!continueCombatChain())
                selectAttack(m_5448_());
        }
    }

    public void prepareSwim() {
        // Drops navigation, attachment and grab, and forces walking so the body can move into the
        // water.
        m_21573_().m_26573_();
        if (attachment() != 0 || anchor != null) detach();
        releaseGrab();
        m_20242_(false);
        if (!action().equals("walk")) begin("walk");
    }

    private boolean ready(String move) { return cooldowns.getOrDefault(move, 0L) <= m_9236_().m_46467_(); }

    private void turnToward(Vec3 point, float maxDegrees) {
        double dx = point.f_82479_ - m_20185_(), dz = point.f_82481_ - m_20189_();
        // atan2(dz, dx) converted to degrees, minus 90, gives the yaw that faces the point. The
        // turn is then limited to maxDegrees and goes through faceSafely, so it can still be
        // refused by terrain.
        float desired = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90f;
        faceSafely(Mth.m_14148_(m_146908_(), desired, maxDegrees));
    }

    /** Immediately turns body and head to the given yaw. */
    public void face(float yaw) {
        // Adds the wrapped difference to the current yaw, so the stored yaw stays continuous
        // instead of jumping by 360 degrees.
        float smooth = m_146908_() + Mth.m_14177_(yaw - m_146908_());
        m_146922_(smooth); f_20883_ = smooth; m_5616_(smooth);
    }
    /** Keeps body and head rotation locked to the entity yaw. */
    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override public void m_8121_() { f_20883_ = m_146908_(); f_20885_ = m_146908_(); }
        };
    }
    /**
     * Locks body and head yaw to the entity yaw on this call and returns distance unchanged.
     */
    @Override protected float m_5632_(float yaw, float distance) { f_20883_ = m_146908_(); f_20885_ = m_146908_(); return distance; }

    public boolean beginNavigationTurn(float yaw, double resumeSpeed) {
        // Fails while busy or before the retry deadline set by a failed turn.
        if (!isFree() || f_19797_ < turnRetryUntil) return false;
        BlockPos oldPath = m_21573_().m_26567_();
        // A visible target more than 12 blocks away (squared distance above 144) replaces the
        // requested yaw with one facing it.
        if (validTarget(m_5448_()) && m_20280_(m_5448_()) > 144.0 && m_142582_(m_5448_())) {
            yaw = (float) Math.toDegrees(Math.atan2(m_20185_() - m_5448_().m_20185_(), m_5448_().m_20189_() - m_20189_()));
        }
        // Aims at a point 10 blocks along the yaw. prepareFacing returns false for errors under 28
        // degrees, so small turns start no clip.
        if (!prepareFacing(validTarget(m_5448_()) ? "run" : "walk", m_20182_().m_82549_(Vec3.m_82498_(0f, yaw).m_82490_(10)))) return false;
        // The path goal is kept only without a target, so finishAction can restore wandering after
        // the turn.
        if (m_5448_() == null) { resumeTurnPath = oldPath; resumeTurnSpeed = resumeSpeed; }
        return true;
    }
    public boolean beginBackstep() {
        if (attachment() != 0 || !m_20096_() || f_19797_ < backstepUntil || hunt.blocksAi()) return false;
        // The target's bearing relative to the body yaw is computed as in turnToward. Without a
        // target it is 0.
        float relative = validTarget(m_5448_()) ? Mth.m_14177_((float) (Mth.m_14136_(m_5448_().m_20189_() - m_20189_(), m_5448_().m_20185_() - m_20185_()) * 180 / Math.PI) - 90 - m_146908_()) : 0f;
        // A target straight ahead picks whichever backstep is closer to the current pose.
        // Otherwise a positive bearing picks the right clip and a negative one the left.
        String name = Math.abs(relative) < 1f ? KhezuLocomotion.closest(pose(0f), "backstep_left", "backstep_right") : relative > 0 ? "backstep_right" : "backstep_left";
        // No new backstep can start until 8 ticks after this one's clip would end.
        backstepUntil = f_19797_ + KhezuActions.get(name).duration() + 8;
        begin(name);
        // The blend is |bearing| / 90 clamped to [0, 1]. Example: 45 degrees gives 0.5.
        f_19804_.m_135381_(BACKSTEP_MIX, Mth.m_14036_(Math.abs(relative) / 90f, 0f, 1f));
        return true;
    }
    private boolean positionForAttack(String move) {
        if (attachment() != 0 || !m_20096_() || f_19797_ < backstepUntil || hunt.blocksAi() || !validTarget(m_5448_())) return false;
        // A null plan means no step would help, and the caller falls back to other options.
        KhezuAttackPlan.Position position = KhezuAttackPlan.position(this, m_5448_(), move);
        if (position == null) return false;
        positioningAttack = move;
        positioningSteps++;
        begin(position.action());
        f_19804_.m_135381_(BACKSTEP_MIX, position.mix());
        // The repositioning deadline is the clip length in real ticks (duration divided by speed),
        // but at least 10.
        backstepUntil = f_19797_ + Math.max(10, (int) Math.ceil(KhezuActions.get(position.action()).duration() / actionSpeed()));
        return true;
    }
    private void finishPositioning() {
        String move = positioningAttack;
        if (!demo && !m_21525_() && !hunt.blocksAi() && validTarget(m_5448_()) && move != null) {
            // Clears the backstep deadline so a further step may start at once.
            backstepUntil = f_19797_;
            if (KhezuAttackPlan.reachable(this, m_5448_(), move)) {
                positioningAttack = null; positioningSteps = 0;
                pendingNaturalMove = move;
                // A reachable attack becomes the pending move and either turns first or starts
                // immediately.
                if (!prepareFacing(move, KhezuAttackPlan.facingPoint(this, m_5448_(), move))) begin(move);
                return;
            }
            // A move still out of reach gets a second repositioning step at most.
            if (positioningSteps < 2 && positionForAttack(move)) return;
        }
        positioningAttack = null; positioningSteps = 0;
        // When positioning gives up, a fresh attack is selected if combat can continue. Otherwise
        // the body rests in idle or cling.
        if (!demo && !m_21525_() && !hunt.blocksAi() && validTarget(m_5448_())) selectAttack(m_5448_());
        else begin(attachment() == 0 ? "idle" : "cling");
    }
    private boolean continueCombatChain() {
        // Follow-ups come only from the ground, at most two deep, and only when the finishing
        // action is the move that choose() last picked.
        if (chainDepth >= 2 || attachment() != 0 || combatChain == null || !action().equals(combatChain) || !validTarget(m_5448_())) return false;
        // Ball attacks can be followed by stretch, straight_bite, bite or leap, and ground_flicker
        // by bite or balls. Other moves end the chain.
        String[] chain = switch (combatChain) {
            case "balls", "double_balls" -> new String[] { "stretch", "straight_bite", "bite", "leap" };
            case "ground_flicker" -> new String[] { "bite", "balls" };
            default -> new String[0];
        };
        if (chain.length == 0) return false;
        chainDepth++;
        chainDispatch = true;
        boolean selected;
        // chainDispatch is cleared in finally, so a throw inside choose() cannot leave choose()
        // keeping chainDepth on later calls.
        try { selected = choose(chain); } finally { chainDispatch = false; }
        // Returns whether a follow-up was picked, or true when a single-move chain began
        // repositioning instead.
        if (selected || chain.length != 1 || !positionForAttack(chain[0])) return selected;
        return true;
    }
    public boolean prepareFacing(String move, Vec3 point) {
        // While a turn is already playing, true is returned so callers do not start the move over
        // it.
        if (KhezuTurning.turning(action())) return true;
        float desired = (float) (Mth.m_14136_(point.f_82481_ - m_20189_(), point.f_82479_ - m_20185_()) * 180 / Math.PI) - 90f;
        float error = Mth.m_14177_(desired - m_146908_());
        // Small errors under 28 degrees, attached bodies and the retry deadline return false, and
        // the caller starts the move directly. Example: 40 degrees turns first, 20 does not.
        if (attachment() != 0 || Math.abs(error) < 28f || f_19797_ < turnRetryUntil) return false;
        String turn = KhezuTurning.select(error, validTarget(m_5448_()), pose(0f));
        begin(turn);
        // The exact error overrides the selected clip's nominal angle, so the turn lands on the
        // move's facing point.
        turnAngle = error;
        f_19804_.m_135381_(TURN_AMOUNT, turnAngle);
        queuedAction = move;
        return true;
    }

    private void combatTick() {
        // Terrain navigation or CommonEvents can suspend combat for this tick.
        if (MonsterTerrainNavigation.active(this) || CommonEvents.disabled(this)) return;
        if (hunt.blocksAi()) return;
        LivingEntity target = m_5448_();
        if (!validTarget(target) || !m_6084_()) { m_6710_(null); m_21573_().m_26573_(); return; }
        // Targets beyond the attribute range are dropped. The check compares squared distance
        // against the squared attribute value.
        if (target.m_20280_(this) > m_21133_(Attributes.f_22277_) * m_21133_(Attributes.f_22277_)) { m_6710_(null); return; }
        // While Mhr.PARALYSIS is active on the monster, it only stops navigating.
        if (m_21023_(Mhr.PARALYSIS.get())) { m_21573_().m_26573_(); return; }

        if (attachment() != 0) {
            boolean ceilingHunt = action().equals("ceiling_catch") || action().startsWith("ceiling_throw") || action().startsWith("ceiling_after_throw");
            // Clinging ends after 360 ticks unless a ceiling catch or throw is in progress, and
            // also when the anchor or supporting block is lost.
            if (anchor == null || !ceilingHunt && ++clingTicks > 360 || !supportExists()) { detach(); return; }
            m_20256_(Vec3.f_82478_); m_20242_(true);
        }
        if (anchor != null && attachment() == 0) {
            Vec3 delta = anchor.m_82546_(m_20182_());
            m_20242_(true);
            // The climb moves 0.28 per tick toward the anchor and snaps on within 0.4 blocks. It
            // gives up after 100 action ticks or on a horizontal collision.
            if (delta.m_82553_() < 0.4) { m_146884_(anchor); setAttachment(pendingAttachment); clingTicks = 0; begin("cling"); }
            else if (actionTicks() > 100 || f_19862_) detach();
            else m_20256_(delta.m_82541_().m_82490_(0.28));
            return;
        }
        // After the recovery delay, a free body picks its next attack.
        if (isFree() && recovery == 0) selectAttack(target);
    }

    public void executeControlledAction() {
        executeAction(m_5448_());
        updatePhysicalState();
        // Controlled leaps follow the same air transition that finishAction applies to AI leaps.
        if (isJump(action()) && released && !m_20096_() && animationTicks() >= KhezuActions.get(action()).duration()) begin(action() + "_air");
    }

    private void executeAction(LivingEntity target) {
        ActionCatalog.Move move = KhezuActions.get(action());
        double elapsed = animationTicks();

        // Demo walks and runs move the body themselves for one clip, because navigation is off
        // during previews.
        if (demo && attachment() == 0 && java.util.Set.of("walk", "run", "ride_run").contains(action())) {
            // Demo locomotion moves the body itself for the length of one clip.
            double duration = move.duration(), from = Math.max(0.0, processedActionTick), to = Math.min(elapsed, duration);
            // Walking uses the movement speed attribute times 0.95 per animation tick. Run clips
            // use their root motion between the last and current tick, clamped to the clip length.
            Vec3 delta = action().equals("walk")
                    ? Vec3.m_82498_(0f, f_20883_).m_82490_(m_21133_(Attributes.f_22279_) * 0.95 * (to - Math.min(from, duration)))
                    : RootMotion.delta(action(), Math.min(from, duration), to, f_20883_);
            m_6478_(MoverType.SELF, delta);
            processedActionTick = elapsed;
            if (elapsed >= duration) begin("idle");
            return;
        }

        if (KhezuTurning.turning(action())) {
            // Turn clips rotate to the start yaw plus the angle scaled by clip progress. If
            // terrain refuses the step, the turn is abandoned.
            if (!faceSafely(turnStartYaw + turnAngle * KhezuTurning.progress(action(), elapsed))) {
                // The last tick's pose becomes the blend origin so idle starts where the body
                // really stood. Turns are not retried for 30 ticks.
                float[][] current = pose(-1.0f);
                turnRetryUntil = f_19797_ + 30;
                begin("idle");
                f_19804_.m_135381_(ORIGIN, RigPoseLibrary.encode(current));
                return;
            }
            // Root motion of the turn is applied along the yaw at which the turn started.
            m_6478_(MoverType.SELF, RootMotion.delta(action(), Math.max(0.0, processedActionTick), elapsed, turnStartYaw));
            m_20334_(0, m_20184_().f_82480_, 0);
            processedActionTick = elapsed;
            return;
        }

        // On the ground, the body tracks its target until 12 ticks before impact, or at least
        // through tick 4. The tracking speed is 4 degrees per tick, or 6 while enraged.
        if (target != null && attachment() == 0 && anchor == null && elapsed < Math.max(4, move.impact() - 12) && !isAirPhase(action()) && !action().startsWith("backstep_") && !java.util.Set.of("topple", "stagger", "death").contains(action()))
            turnToward(KhezuAttackPlan.facingPoint(this, target, action()), enraged() ? 6f : 4f);
        // A ground action whose pose overlaps terrain is replaced by a backstep or idle.
        if (attachment() == 0 && anchor == null && !isFree() && !action().startsWith("backstep_") && !isAirPhase(action()) && !isJump(action())
                && !java.util.Set.of("topple", "stagger", "death", "takeoff").contains(action())
                && poseBlocked(m_20182_(), poseMatrices(0f), m_146908_(), 0.65)) {
            // A ground clip whose pose cuts into terrain is replaced by a backstep, or idle if
            // none is possible. The previous pose is kept as the blend origin and a 15-tick
            // recovery is added.
            float[][] current = pose(-1.0f);
            if (!beginBackstep()) begin("idle");
            f_19804_.m_135381_(ORIGIN, RigPoseLibrary.encode(current));
            recovery = 15;
            return;
        }
        if (attachment() == 0 && (action().startsWith("backstep_") || java.util.Set.of("bite", "electric_bite", "walking_discharge", "backjump_breath", "retreat_bite", "side_bite", "reverse_side_bite", "run_stop_left", "run_stop_right").contains(action()))) {
            Vec3 delta = KhezuLocomotion.blendedBackstep(action())
                    ? KhezuLocomotion.backstepDelta(action(), Math.max(0.0, processedActionTick), elapsed, f_20883_, f_19804_.m_135370_(BACKSTEP_MIX))
                    : RootMotion.delta(action(), Math.max(0.0, processedActionTick), elapsed, f_20883_);
            // These moves carry root motion. It is skipped against a target in deep water so the
            // body does not follow it in.
            if (delta.m_82556_() > 0 && (target == null || !deepTargetWater(target))) m_6478_(MoverType.SELF, delta);
            m_20334_(0, m_20184_().f_82480_, 0);
            // When the sweep cut the root motion short, the move is abandoned in favour of a
            // backstep or idle.
            if (movementBlocked) { if (!beginBackstep()) begin("idle"); recovery = 15; return; }
        }
        // Part boxes follow the current pose before attacks are resolved.
        AABB[] currentBoxes = partBounds(0.0f);
        for (int i = 0; i < parts.length; i++) parts[i].place(currentBoxes[i]);
        // Attack release fires once, when the animation clock crosses the impact tick between the
        // previous and current call.
        if (!isAirPhase(action()) && processedActionTick < move.impact() && elapsed >= move.impact()) releaseAttack(target);
        float groundPower = GroundImpactEmitter.strength(this, action());
        // Ground impact effects are sampled from the grounded body until 8 ticks after impact.
        if (groundPower > 0f && attachment() == 0 && m_20096_() && elapsed <= move.impact() + 8) {
            groundImpact.sample(this, KhezuCombatRig.volumes(combatRig(), poseMatrices(0f), m_20182_(), poseYaw(0f), surfaceAngle(0f), -1), groundPower);
            groundImpact.flush(this);
        }

        // Second volley of the double ball attack.
        if (action().equals("double_balls") && processedActionTick < 184 && elapsed >= 184) {
            // The second volley fires when the clock crosses tick 184, aimed at the target or 24
            // blocks ahead.
            launchTarget = target == null ? m_20182_().m_82549_(m_20154_().m_82490_(24)) : target.m_20191_().m_82399_();
            fireBalls(false);
        }

        double start = isBite(action()) ? Math.min(move.impact(), move.phase(1)) : move.impact();
        double end = isBite(action()) ? move.duration() - 8 : move.impact() + activeWindow(action());
        if (elapsed >= start && elapsed < end || action().endsWith("leap_air")) {
            if (isDischarge(action())) {
                // Discharges hit in 14-tick volleys, and each new volley clears the victim list.
                // Example: 30 ticks after impact is volley 2.
                int volley = (int) ((elapsed - move.impact()) / 14.0);
                if (volley != lastVolley) { victims.clear(); lastVolley = volley; }
                strike(parts[2].m_20191_().m_82377_(KhezuScale.world(2.4), KhezuScale.world(1.4), KhezuScale.world(2.4)),
                        RiseDamage.monster(60), true);
            }
            else if (isBite(action())) {
                // The head bite uses the larger damage and the second part a smaller one. A
                // ceiling catch uses only part 0.
                strikeSwept(0, RiseDamage.monster(action().equals("walking_discharge") ? 50 : 40), action().equals("electric_bite"));
                if (!action().equals("ceiling_catch"))
                    strikeSwept(1, RiseDamage.monster(20), action().equals("electric_bite"));
            }
            else if (action().equals("tail_sweep")) strikeSwept(7, RiseDamage.monster(45), false);
            else if (isJump(action()) || action().endsWith("leap_air")) strikeSwept(2, RiseDamage.monster(50), false);
        }
        // Recording the processed tick makes every crossing test above fire once per clip.
        processedActionTick = elapsed;
    }

    public static boolean isDischarge(String action) { return java.util.Set.of("discharge", "short_discharge", "double_discharge", "tired_discharge", "electric_leap", "electric_leap_air", "electric_leap_land", "walking_discharge", "ground_flicker", "wall_discharge", "wall_flicker").contains(action); }
    public static boolean isBreath(String action) { return java.util.Set.of("balls", "double_balls", "bomb_breath", "backjump_breath", "ceiling_balls", "wall_balls", "wall_launch_breath", "triple_mines", "ceiling_after_throw", "ceiling_after_throw_far").contains(action); }
    public static boolean isBite(String action) { return java.util.Set.of("bite", "electric_bite", "ceiling_catch", "stretch", "straight_bite", "side_bite", "reverse_side_bite", "retreat_bite", "ceiling_bite").contains(action); }
    /**
     * double_discharge stays active from impact to phase 3 and tired_discharge for 12 ticks. Other
     * discharges last 30 ticks, names containing leap 40, and everything else 12.
     */
    public static int activeWindow(String action) {
        if (action.equals("double_discharge")) return (int) (KhezuActions.get(action).phase(3) - KhezuActions.get(action).impact());
        if (action.equals("tired_discharge")) return 12;
        return isDischarge(action) ? 30 : action.contains("leap") ? 40 : 12;
    }

    private void releaseAttack(LivingEntity target) {
        released = true;
        // Without a target, shots aim 24 blocks ahead of part 0's centre.
        launchTarget = target == null ? parts[0].m_20191_().m_82399_().m_82549_(m_20154_().m_82490_(24)) : target.m_20191_().m_82399_();
        switch (action()) {
            case "balls", "double_balls", "ceiling_balls", "wall_balls" -> fireBalls(false);
            // The launch breath fires a heavy ball and then pushes the body back off the wall with
            // a small upward lift.
            case "wall_launch_breath" -> { fireHeavyBall(false); Vec3 away = m_20154_().m_82542_(-0.6, 0, -0.6); detach(); m_20256_(away.m_82520_(0, 0.25, 0)); }
            case "drip" -> fireDrool();
            case "ceiling_throw", "ceiling_throw_far" -> grab.throwPrey();
            case "ceiling_after_throw", "ceiling_after_throw_far" -> fireHeavyBall(false);
            case "bomb_breath" -> fireHeavyBall(false);
            case "triple_mines" -> fireHeavyBall(true);
            case "backjump_breath" -> fireBalls(false);
            case "roar" -> roar();
            case "leap", "electric_leap", "wall_leap", "ceiling_leap" -> {
                // A leap from a wall or ceiling drops the attachment and blocks takeoff for 300
                // ticks.
                if (attachment() != 0) { anchor = null; pendingAttachment = 0; setAttachment(0); m_20242_(false); cooldowns.put("takeoff", m_9236_().m_46467_() + 300); }
                Vec3 v = launchTarget.m_82546_(m_20182_());
                double flat = v.m_165924_(); if (flat > 0) {
                    // Horizontal speed is min(1.15, flat distance / 16) with a vertical launch of
                    // 0.6. Example: a target 8 blocks away gives 0.5. A zero flat distance starts
                    // no flight.
                    double s = Math.min(1.15, flat / 16.0);
                    jumpVelocity = new Vec3(v.f_82479_ / flat * s, 0.6, v.f_82481_ / flat * s);
                    jumpFlight = true; jumpFlightTicks = 0;
                    m_20256_(jumpVelocity);
                    m_6853_(false); m_20242_(true);
                }
            }
        }
    }

    private void selectAttack(LivingEntity target) {
        // A target under the body and out of bite reach triggers repositioning before anything
        // else.
        if (attachment() == 0 && (isFree() || animationTicks() >= KhezuActions.get(action()).duration()) && KhezuAttackPlan.underBody(this, target) && !KhezuAttackPlan.reachable(this, target, "bite") && positionForAttack("bite")) return;
        // After a blocked move, a free body tries to climb, then to back away.
        if (attachment() == 0 && anchor == null && isFree() && (movementBlocked || previousMovementBlocked)) { if (tryAttach() || beginBackstep()) return; }
        if (attachment() != 0) {
            // Clinging bodies pick only wall or ceiling moves and otherwise keep clinging.
            if (!choose(attachment() == 2 ? new String[] { "drip", "ceiling_bite", "ceiling_catch", "ceiling_balls", "ceiling_leap" }
                    : new String[] { "wall_balls", "wall_discharge", "wall_flicker", "wall_launch_breath", "wall_leap" })) setLocomotion("cling");
            return;
        }

        // Distances are measured in the creature's unscaled units, as are all the bands below.
        double distance = m_20270_(target) / KhezuScale.FACTOR;
        // Beyond 24 units it chases, unless the target is in deep water. With sight, it still
        // chases unless m_188503_(4) returns 0.
        if (distance > 24 && !deepTargetWater(target) && isFree() && (!m_142582_(target) || f_19796_.m_188503_(4) != 0)) {
            String locomotion = exhaustedTicks > 0 ? "walk" : "run";
            // Chasing turns toward the target first if needed. Exhaustion lowers the path speed to
            // 0.65.
            if (!prepareFacing(locomotion, target.m_20182_())) { setLocomotion(locomotion); m_21573_().m_5624_(target, exhaustedTicks > 0 ? 0.65 : locomotion.equals("run") ? 1.35 : 0.95); }
            return;
        }
        // An exhausted monster can rest in the tired clip with a 20-tick recovery.
        if (exhaustedTicks > 0 && f_19796_.m_188503_(5) == 0) { recovery = 20; setLocomotion("tired"); return; }
        // Within 20 units and off cooldown, a roar starts a 500-tick cooldown.
        if (roarCooldown == 0 && distance < 20) { begin("roar"); roarCooldown = 500; return; }
        // A target in deep water gets only close bites and discharges, or ranged balls at 12–34
        // units with sight. Otherwise the monster waits facing it.
        if (deepTargetWater(target)) {
            m_21573_().m_26573_();
            turnToward(target.m_20182_(), 6.0f);
            List<String> shoreMoves = new ArrayList<>();
            if (distance < 17) shoreMoves.addAll(List.of("straight_bite", "stretch", "discharge", "short_discharge"));
            if (distance >= 12 && distance < 34 && m_142582_(target)) shoreMoves.addAll(List.of("balls", "bomb_breath", enraged() ? "double_balls" : "balls"));
            if (!choose(shoreMoves.toArray(String[]::new))) setLocomotion("idle");
            return;
        }
        // While takeoff is ready, climbing starts when m_188503_(12) returns 0 and a surface is
        // found.
        if (ready("takeoff") && f_19796_.m_188503_(12) == 0 && tryAttach()) return;
        Vec3 towardTarget = target.m_20182_().m_82546_(m_20182_()).m_82541_();
        double frontDot = m_20154_().m_82542_(1, 0, 1).m_82526_(towardTarget);
        // A close target behind the body (forward dot below −0.25) gets a tail sweep if it can be
        // reached.
        if (distance < 10 && frontDot < -0.25 && ready("tail_sweep") && KhezuAttackPlan.reachable(this, target, "tail_sweep")) { begin("tail_sweep"); return; }

        List<String> choices = new ArrayList<>();
        // The distance bands overlap, so a target at 9 units qualifies for both the close and
        // middle lists. Duplicates are harmless because choose() collects them into a set.
        if (distance < 10) choices.addAll(List.of("bite", "straight_bite", "discharge", "short_discharge", "ground_flicker", "backjump_breath", "feint_discharge"));
        if (distance >= 7 && distance < 17) choices.addAll(List.of("stretch", "straight_bite", "walking_discharge", "bite"));
        if (distance >= 12 && distance < 34 && m_142582_(target)) choices.addAll(List.of("balls", "bomb_breath", enraged() ? "double_balls" : "balls"));
        if (distance > 12 && distance < 26 && !deepTargetWater(target)) choices.add(enraged() ? "electric_leap" : "leap");
        if (enraged() && distance < 12) choices.addAll(List.of("double_discharge", "electric_bite"));
        if (exhaustedTicks > 0 && distance < 12) choices.add("tired_discharge");
        if (distance < 18) choices.addAll(List.of("side_bite", "reverse_side_bite", "retreat_bite", "triple_mines"));

        // When nothing is usable, the monster closes in, running beyond 16 units unless exhausted.
        if (!choose(choices.toArray(String[]::new))) {
            // A target in deep water cannot be reached on foot; wait in place instead.
            if (deepTargetWater(target)) { m_21573_().m_26573_(); setLocomotion("idle"); return; }
            String locomotion = distance > 16 && exhaustedTicks == 0 ? "run" : "walk";
            if (!prepareFacing(locomotion, target.m_20182_())) {
                m_21573_().m_5624_(target, exhaustedTicks > 0 ? 0.65 : locomotion.equals("run") ? 1.35 : 0.95);
                setLocomotion(locomotion);
            }
        }
    }

    private boolean choose(String... candidates) {
        // Selection stops when the decision runtime rejects the current target.
        if (!MonsterDecisionRuntime.targetable(this, m_5448_())) return false;
        LinkedHashSet<String> available = new LinkedHashSet<>();
        for (String candidate : candidates)
            if (ready(candidate) && surfaceFits(candidate) && KhezuAttackPlan.reachable(this, m_5448_(), candidate)) available.add(candidate);
        if (available.isEmpty()) return false;
        List<CombatMoveSelector.Move> moves = available.stream()
                .map(move -> new CombatMoveSelector.Move(move, attackFamily(move), 1.0))
                .toList();
        String chosen = moveSelector.choose(moves,
                move -> ready(move) && surfaceFits(move) && KhezuAttackPlan.reachable(this, m_5448_(), move),
                move -> {
                    Vec3 origin = KhezuAttackPlan.facingPoint(this, m_5448_(), move).m_82546_(m_20182_());
                    float required = (float) Math.toDegrees(Math.atan2(-origin.f_82479_, origin.f_82481_));
                    // Moves are weighted by how little turning they need: 1 / (1 + |error| / 70).
                    // Example: 0 degrees gives 1 and 70 degrees gives 0.5.
                    return 1 / (1 + Math.abs(Mth.m_14177_(required - m_146908_())) / 70f);
                }, f_19796_::m_188500_);
        if (chosen == null) return false;
        // Direct selections restart the combo depth. Chain follow-ups keep it.
        if (!chainDispatch) { chainDepth = 0; }
        combatChain = chosen;
        pendingNaturalMove = chosen;
        boolean dispatched;
        // A running body first plays a run stop, picked by m_188499_, with the chosen move queued
        // behind it.
        if (action().equals("run")) {
            begin(f_19796_.m_188499_() ? "run_stop_left" : "run_stop_right");
            queuedAction = chosen;
            dispatched = true;
        } else if (m_5448_() == null) { begin(chosen); dispatched = true; }
        else if (!prepareFacing(chosen, KhezuAttackPlan.facingPoint(this, m_5448_(), chosen))) { begin(chosen); dispatched = true; }
        else dispatched = true;
        if (!dispatched) pendingNaturalMove = null;
        return dispatched;
    }

    private static String attackFamily(String action) {
        // Families are checked in this order, so a name in several lists takes the first family.
        // Moves outside all lists are their own family.
        if (isDischarge(action)) return "discharge";
        if (isBreath(action)) return "breath";
        if (isBite(action)) return "bite";
        if (isJump(action)) return "leap";
        return action;
    }

    private void fireDrool() {
        Vec3 mouth = parts[0].m_20191_().m_82399_();
        // Three blobs in mode 3 spawn 0.3 apart along x at the mouth and fall with a slight
        // spread. A failed entity creation is skipped.
        for (int i = -1; i <= 1; i++) {
            ThunderBallEntity blob = Mhr.THUNDER_BALL.get().m_20615_(m_9236_());
            if (blob == null) continue;
            blob.m_5602_(this); blob.setMode(3);
            blob.m_146884_(mouth.m_82520_(i * 0.3, 0, 0));
            blob.m_20334_(i * 0.025, -0.3, 0);
            m_9236_().m_7967_(blob);
        }
    }

    private void fireHeavyBall(boolean mines) {
        SoundCatalog.effect(m_9236_(), parts[0].m_20191_().m_82399_(), "ball_launch", 1.5f);
        Vec3 mouth = parts[0].m_20191_().m_82399_();
        // Aims from the mouth at the launchTarget set by releaseAttack.
        Vec3 aim = launchTarget.m_82546_(mouth).m_82541_();
        // Mines fire three shots rotated −0.35, 0 and +0.35 about the vertical in mode 2.
        // Otherwise one shot fires in mode 1.
        for (int i = mines ? -1 : 0; i <= (mines ? 1 : 0); i++) {
            ThunderBallEntity ball = Mhr.THUNDER_BALL.get().m_20615_(m_9236_());
            if (ball == null) continue;
            ball.m_5602_(this);
            ball.m_146884_(mouth);
            ball.setMode(mines ? 2 : 1);
            Vec3 vector = aim.m_82524_(i * 0.35f);
            ball.m_6686_(vector.f_82479_, vector.f_82480_, vector.f_82481_, KhezuScale.previous(0.42f), 0f);
            m_9236_().m_7967_(ball);
        }
    }

    /**
     * Enraged monsters spend no stamina. Reaching 0 starts 260 ticks of exhaustion, after which
     * the tick refills stamina to 100.
     */
    private void spendStamina(int cost) { if (!enraged()) { stamina -= cost; if (stamina <= 0) { exhaustedTicks = 260; stamina = 0; } } }

    private void fireBalls(boolean down) {
        SoundCatalog.effect(m_9236_(), parts[0].m_20191_().m_82399_(), "ball_launch", 1.5f);
        Vec3 mouth = parts[0].m_20191_().m_82399_();
        // Without a launch target, the shots aim one unit along the look direction.
        Vec3 aim = (launchTarget == null ? mouth.m_82549_(m_20154_()) : launchTarget).m_82546_(mouth).m_82541_();
        for (int i = -1; i <= 1; i++) {
            ThunderBallEntity ball = Mhr.THUNDER_BALL.get().m_20615_(m_9236_());
            if (ball == null) continue;
            ball.m_5602_(this);
            ball.m_146884_(mouth);
            // Three pellets fan out around the aim direction, or fall straight down.
            Vec3 direction = down ? new Vec3(i * 0.18, -1.0, 0).m_82541_() : aim.m_82524_(i * 0.22f);
            // Fanned shots use a speed derived from 0.48 and dropped shots one derived from 0.35,
            // through KhezuScale.previous.
            ball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, KhezuScale.previous(down ? 0.35f : 0.48f), 0f);
            m_9236_().m_7967_(ball);
        }
        m_9236_().m_7605_(this, (byte) 62);
    }

    public void rideLaunchContacts() {
        // During a ride launch, parts 0–2 hit what they sweep through.
        if (hunt.launching()) for (int part : new int[] { 0, 1, 2 }) strikeSwept(part, RiseDamage.monster(50), false);
    }

    private void strikeSwept(int part, float monsterDamage, boolean paralyze) {
        // Compares the part's box at last tick's pose and position with this tick's to measure how
        // far it swept.
        AABB start = KhezuCombatRig.meleeBounds(combatRig(), poseMatrices(-1f), new Vec3(f_19854_, f_19855_, f_19856_),
                poseYaw(-1f), surfaceAngle(-1f), part);
        AABB end = KhezuCombatRig.meleeBounds(combatRig(), poseMatrices(0f), m_20182_(), poseYaw(0f),
                surfaceAngle(0f), part);
        double sweep = start.m_82399_().m_82554_(end.m_82399_()) + Math.abs(start.m_82309_() - end.m_82309_());
        // Uses one sample per 0.25 of sweep, clamped to 4–64. Example: a sweep of 3 gives 12
        // samples and 13 poses.
        int samples = Mth.m_14045_((int) Math.ceil(sweep / 0.25), 4, 64);
        List<Matrix4f[]> poses = new ArrayList<>();
        List<Vec3> origins = new ArrayList<>();
        AABB area = start.m_82367_(end);
        for (int i = 0; i <= samples; i++) {
            float age = (float) i / samples;
            // Each sample interpolates position and pose between last tick (age −1) and now (age
            // 0).
            Vec3 base = new Vec3(f_19854_, f_19855_, f_19856_).m_165921_(m_20182_(), age);
            Matrix4f[] pose = poseMatrices(age - 1f);
            poses.add(pose);
            origins.add(base);
            area = area.m_82367_(KhezuCombatRig.meleeBounds(combatRig(), pose, base, poseYaw(age - 1f),
                    surfaceAngle(age - 1f), part));
        }
        // The union of all sampled boxes gives one broad query for candidates. Ride-protected and
        // already-hit entities are excluded.
        List<LivingEntity> candidates = CombatQueries.candidates(m_9236_(), area.m_82400_(0.01),
                e -> e != this && e.m_6084_() && !hunt.riderSafe(e) && !victims.contains(e.m_19879_()));
        if (candidates.isEmpty()) return;
        for (int i = 0; i <= samples; i++) {
            Vec3 base = origins.get(i);
            float age = (float) i / samples - 1f; List<CombatVolume> volumes = KhezuCombatRig.meleeVolumes(combatRig(), poses.get(i),
                    base, poseYaw(age), surfaceAngle(age), part);
            for (LivingEntity victim : candidates) {
                // Allied entities, already-hit entities and players for whom m_7500_ or m_5833_ is
                // true are skipped.
                if (victims.contains(victim.m_19879_()) || m_7307_(victim) || victim instanceof Player player && (player.m_7500_() || player.m_5833_())) continue;
                CombatQueries.Contact contact = CombatQueries.contact(volumes, victim);
                // The hit needs a clear block line from one block above the sample base to the
                // contact point, so walls stop it.
                if (contact == null || m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(base.m_82520_(0, 1, 0), contact.point(),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
                        != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                // Damage doubles under hunt control and is ×1.3 while enraged. Each victim is hit
                // at most once per clip.
                if (!contact.hurt(victim, m_269291_().m_269333_(this), (float) (monsterDamage
                        * 1.0 * (hunt.controlled() ? 2.0 : enraged() ? 1.3 : 1.0)))) continue;
                victims.add(victim.m_19879_());
                hunt.landedHit();
                // A ceiling catch grabs the first non-immune victim instead of knocking it back.
                // Launch hits use the launch reaction.
                if (action().equals("ceiling_catch") && !grab.holding() && !ControlEffects.immune(victim)) {
                    grab.catchContact(victim);
                } else if (hunt.launching()) {
                    HitReaction.LAUNCH.apply(victim, base, this);
                } else HitReaction.forAction(action()).apply(victim, base, this);
                if (paralyze) victim.m_147207_(new MobEffectInstance(Mhr.PARALYSIS.get(), 30), this);
            }
        }
    }

    /** On the ceiling, a move fits only if the head stays clear of blocks throughout; a catch also needs room for the throw. */
    private boolean surfaceFits(String move) {
        if (attachment() != 2 || !java.util.Set.of("ceiling_bite", "ceiling_catch", "ceiling_throw", "drip").contains(move)) return true;
        // A catch is allowed only when the following throw also fits.
        if (move.equals("ceiling_catch") && !surfaceFits("ceiling_throw")) return false;
        // Samples the move every 4 ticks upside down at 180 degrees. Any block within 0.15 of the
        // head box (part 0) rejects it.
        for (int tick = 0; tick <= KhezuActions.get(move).duration(); tick += 4) {
            AABB[] boxes = RigPoseLibrary.bounds(KhezuAnimation.sample(move, tick, 0, 0), m_20182_(), f_20883_, 180f);
            if (m_9236_().m_186434_(this, boxes[0].m_82406_(0.15)).iterator().hasNext()) return false;
        }
        return true;
    }

    private void releaseGrab() { grab.release(); }

    private void updateGrab() {
        grab.tick();
        // When the catch clip ends, it becomes a throw if prey was grabbed and a fail clip
        // otherwise.
        if (action().equals("ceiling_catch") && animationTicks() >= KhezuActions.get(action()).duration())
            begin(grab.holding() ? "ceiling_throw" : "ceiling_catch_fail");
    }

    private void strike(AABB boxAroundImmutableHead, float monsterDamage, boolean paralyze) {
        strike(boxAroundImmutableHead, monsterDamage, paralyze, victim -> true);
    }

    private void strike(AABB boxAroundImmutableHead, float monsterDamage, boolean paralyze, Predicate<LivingEntity> good) {
        // A fixed-box strike. The line of sight runs from the box centre to each contact point.
        for (LivingEntity entity : CombatQueries.candidates(m_9236_(), boxAroundImmutableHead,
                e -> e != this && e.m_6084_() && !hunt.riderSafe(e))) {
            if (victims.contains(entity.m_19879_()) || m_7307_(entity) || !good.test(entity)) continue;
            if (entity instanceof Player player && (player.m_7500_() || player.m_5833_())) continue;
            CombatQueries.Contact contact = CombatQueries.contact(List.of(CombatVolume.box(boxAroundImmutableHead)), entity);
            if (contact == null || m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(boxAroundImmutableHead.m_82399_(),
                    contact.point(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
            victims.add(entity.m_19879_());
            // Paralysing strikes deal thunder element damage and apply Mhr.PARALYSIS for 30 ticks.
            // Multipliers match strikeSwept.
            if (contact.hurt(entity, paralyze ? ElementDamage.source(m_9236_(), this, this, "thunder") : m_269291_().m_269333_(this),
                    (float) (monsterDamage * 1.0
                            * (hunt.controlled() ? 2.0
                            : enraged() ? 1.3 : 1.0)))) {
                hunt.landedHit();
                if (action().equals("ceiling_catch") && !grab.holding()) grab.catchContact(entity);
                else HitReaction.forAction(action()).apply(entity, boxAroundImmutableHead.m_82399_(), this);
                if (paralyze) entity.m_147207_(new MobEffectInstance(Mhr.PARALYSIS.get(), 30), this);
            }
        }
    }

    private void roar() {
        // Every player within the scaled 18-unit radius, except those for whom m_7500_ or m_5833_
        // is true, gets the strong roar effect through ArmorSkills.
        for (Player player : m_9236_().m_45976_(Player.class, m_20191_().m_82400_(KhezuScale.world(18.0F)))) {
            if (player.m_7500_() || player.m_5833_()) continue;
            ArmorSkills.roar(this, player, 35, ArmorSkills.Roar.STRONG);
        }
    }

    // ---- Ceiling and wall anchors ----
    private boolean tryAttach() {
        if (!ready("takeoff")) return false;
        // Scans 6 to 24 blocks up for the first solid ceiling and places the body the scaled 7
        // units below it.
        for (int y = 6; y <= 24; y++) {
            BlockPos ceiling = m_20183_().m_6630_(y);
            if (!m_9236_().m_8055_(ceiling).m_60804_(m_9236_(), ceiling)) continue;
            Vec3 place = new Vec3(m_20185_(), ceiling.m_123342_() - KhezuScale.world(7.0), m_20189_());
            // Stops at the first solid ceiling even if the body does not fit, so it never clings
            // above an obstruction.
            if (!m_9236_().m_45756_(this, m_20191_().m_82383_(place.m_82546_(m_20182_())))) break;
            m_21573_().m_26573_(); m_7910_(0f); m_21564_(0f); m_21570_(0f); m_20256_(Vec3.f_82478_);
            anchor = place; attachmentSupport = ceiling; pendingAttachment = 2; begin("takeoff"); return true;
        }
        // With no ceiling, it casts forward the scaled 16 units from the scaled 7-unit height,
        // looking for a wall face.
        BlockHitResult wall = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(m_20182_().m_82520_(0, KhezuScale.world(7.0F), 0), m_20182_().m_82520_(0, KhezuScale.world(7.0F), 0).m_82549_(m_20154_().m_82542_(1, 0, 1).m_82490_(KhezuScale.world(16.0F))), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (wall.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK && wall.m_82434_().m_122434_().m_122479_()) {
            Vec3 normal = Vec3.m_82528_(wall.m_82434_().m_122436_());
            // The wall spot is the hit point pushed out along the face normal and lowered, with
            // the body yaw turned to face into the wall.
            Vec3 place = wall.m_82450_().m_82549_(normal.m_82490_(KhezuScale.world(3.56))).m_82520_(0, -KhezuScale.world(3.5), 0);
            if (!m_9236_().m_45756_(this, m_20191_().m_82383_(place.m_82546_(m_20182_())))) return false;
            float wallYaw = (float) (Mth.m_14136_(-normal.f_82481_, -normal.f_82479_) * 180.0 / Math.PI) - 90f;
            m_146922_(wallYaw); f_20883_ = wallYaw; m_5616_(wallYaw);
            m_21573_().m_26573_(); m_7910_(0f); m_21564_(0f); m_21570_(0f); m_20256_(Vec3.f_82478_);
            // The anchor is only the climb goal. combatTick moves the body there and applies the
            // pending attachment on arrival.
            anchor = place; attachmentSupport = wall.m_82425_(); pendingAttachment = 1; begin("takeoff"); return true;
        }
        return false;
    }

    public boolean reviewAttach(LivingEntity target) {
        // Ends any preview, turns AI back on and targets the given entity before trying to climb.
        reviewResume(); m_21557_(false); m_6710_(target);
        return validTarget(target) && tryAttach();
    }

    private boolean supportExists() {
        // A known support block must stay solid. Without one, the ceiling case checks just above
        // the head, and the wall case casts 2 blocks forward at 1.4 height.
        if (attachmentSupport != null) return m_9236_().m_8055_(attachmentSupport).m_60804_(m_9236_(), attachmentSupport);
        if (attachment() == 2) {
            BlockPos support = BlockPos.m_274561_(m_20185_(), m_20186_() + KhezuScale.world(7.05), m_20189_());
            return m_9236_().m_8055_(support).m_60804_(m_9236_(), support);
        }
        Vec3 start = m_20182_().m_82520_(0, 1.4, 0), end = start.m_82549_(m_20154_().m_82542_(1, 0, 1).m_82490_(2));
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(start, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK;
    }

    private void detach() {
        anchor = null; attachmentSupport = null; pendingAttachment = clingTicks = 0; setAttachment(0); m_20242_(false);
        // Every detach blocks new climbs for 300 ticks and plays land or fall by ground contact.
        cooldowns.put("takeoff", m_9236_().m_46467_() + 300);
        if (m_6084_()) begin(m_20096_() ? "land" : "fall");
    }

    private static boolean isJump(String action) { return java.util.Set.of("leap", "electric_leap", "wall_leap", "ceiling_leap").contains(action); }
    /**
     * Air phases cover the status fall, the part falls and leap air clips.
     */
    private static boolean isAirPhase(String action) { return action.equals("fall") || partFalling(action) || action.endsWith("leap_air"); }

    /** Whether a leap is currently driven by the entity's own flight update. */
    public boolean jumpFlightActive() { return jumpFlight; }
    private void advanceJumpFlight() {
        // The flight ends when the monster dies, the clip leaves leap and air phases, or after 100
        // ticks.
        if (!m_6084_() || !isJump(action()) && !isAirPhase(action()) || ++jumpFlightTicks > 100) { jumpFlight = false; m_20242_(false); return; }
        if (hunt.finishing() && validTarget(m_5448_())) {
            Vec3 delta = m_5448_().m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            // During a hunt finish, the flight homes on the target at distance / max(3, 16 −
            // ticks), capped at 1.15. Example: 10 blocks at tick 6 gives 1.0.
            Vec3 desired = delta.m_82556_() < 0.01 ? Vec3.f_82478_ : delta.m_82541_().m_82490_(Math.min(1.15, delta.m_82553_() / Math.max(3, 16 - jumpFlightTicks)));
            Vec3 correction = desired.m_82546_(jumpVelocity.m_82542_(1, 0, 1));
            // The steering correction is limited to 0.08 per tick so the arc bends gradually.
            if (correction.m_82553_() > 0.08) correction = correction.m_82541_().m_82490_(0.08);
            jumpVelocity = jumpVelocity.m_82549_(correction);
            turnToward(m_5448_().m_20182_(), 4f);
        }
        m_20256_(jumpVelocity);
        m_6478_(MoverType.SELF, jumpVelocity);
        f_19789_ = 0;
        // Touching ground while not rising ends the flight and stops all motion.
        if (m_20096_() && jumpVelocity.f_82480_ <= 0) { jumpFlight = false; m_20242_(false); m_20256_(Vec3.f_82478_); return; }
        // A ceiling hit removes upward speed and a wall hit removes horizontal speed. Gravity of
        // 0.08 per tick follows.
        if (f_19863_ && jumpVelocity.f_82480_ > 0) jumpVelocity = new Vec3(jumpVelocity.f_82479_, 0, jumpVelocity.f_82481_);
        if (f_19862_) jumpVelocity = new Vec3(0, jumpVelocity.f_82480_, 0);
        jumpVelocity = jumpVelocity.m_82520_(0, -0.08, 0);
        m_20256_(jumpVelocity);
    }

    private void updatePhysicalState() {
        updateGrab();
        // A clinging body falls off when its anchor or support is lost, or when it has no target
        // outside a demo.
        if (attachment() != 0 && (anchor == null || !supportExists() || m_5448_() == null && !demo)) { detach(); return; }
        if (anchor != null && attachment() == 0 && m_5448_() == null) { detach(); return; }
        String current = action();
        // Air phases land on ground contact. Leaps count only once released and more than 4 ticks
        // past impact.
        if ((isAirPhase(current) || isJump(current) && released && animationTicks() > KhezuActions.get(current).impact() + 4) && m_20096_()) {
            boolean landingAttack = !current.equals("fall");
            if (landingAttack) {
                AABB[] boxes = partBounds(0f);
                for (int i = 0; i < parts.length; i++) parts[i].place(corpse.fading() ? new AABB(m_20182_(), m_20182_()) : boxes[i]);
                // Landing from an attack strikes around part 2 with a fixed 11 damage, paralysing
                // for electric leaps. Part boxes are refreshed first so the strike matches the
                // landing pose.
                strike(parts[2].m_20191_().m_82400_(0.5), 11, current.startsWith("electric_"));
                String base = current.replace("_air", "");
                // The cooldown is keyed by the base leap name, with _air stripped.
                cooldowns.put(base, m_9236_().m_46467_() + KhezuActions.get(base).cooldown());
            }
            m_20334_(0, m_20184_().f_82480_, 0);
            // Electric, ceiling and plain leaps land into their own landing clips, and a plain
            // fall lands into fall_land.
            begin(landingAttack ? current.startsWith("electric_") ? "electric_leap_land" : current.startsWith("ceiling_") ? "ceiling_leap_land" : "leap_land" : "fall_land");
        }
    }

    /**
     * Clears f_19789_ on every call instead of using the inherited handling.
     */
    @Override protected void m_7840_(double fallDistance, boolean onGround, BlockState state, BlockPos pos) { f_19789_ = 0; }

    public float surfaceAngle(float partial) {
        // The body tilt eases over 8 ticks toward attachment × 90 degrees: 90 on a wall, 180 on
        // the ceiling. At tick 4 the eased progress is 0.5.
        float progress = Mth.m_14036_((m_9236_().m_46467_() - f_19804_.m_135370_(SURFACE_START) + partial) / 8f, 0, 1);
        progress = progress * progress * (3 - 2 * progress);
        return Mth.m_14179_(progress, f_19804_.m_135370_(SURFACE_FROM), attachment() * 90f);
    }
    private void setAttachment(int next) {
        // Starting from the current interpolated angle keeps a change made mid-transition smooth.
        f_19804_.m_135381_(SURFACE_FROM, surfaceAngle(0f));
        f_19804_.m_135381_(SURFACE_START, m_9236_().m_46467_());
        f_19804_.m_135381_(ATTACHMENT, next);
    }

    @Override public AABB combatBounds() {
        AABB box = m_20191_();
        // Combat bounds cover the base box and every part box of this tick's pose.
        for (AABB part : partBounds(0f)) box = box.m_82367_(part);
        return box;
    }
    @Override public List<CombatVolume> combatVolumes(AABB query) {
        PoseCache cache = poseCache(0f);
        // Volumes are rebuilt only when the pose cache entry, position or body yaw changes. A
        // query only filters the cached list.
        if (contactVolumes == null || contactPose != cache || !m_20182_().equals(contactOrigin)
                || contactYaw != f_20883_) {
            contactVolumes = KhezuCombatRig.volumes(combatRig(), poseMatrices(0f), m_20182_(), f_20883_,
                    surfaceAngle(0f), -1);
            contactPose = cache;
            contactOrigin = m_20182_();
            contactYaw = f_20883_;
        }
        return contactVolumes.stream().filter(volume -> volume.bounds().m_82381_(query)).toList();
    }
    @Override public boolean hurtContact(DamageSource source, float monsterAmount, int part, Vec3 point) {
        // Out-of-range part indices are rejected instead of indexing the part array.
        return part >= 0 && part < parts.length && hurtPart(part, source, monsterAmount, point);
    }
    @Override public boolean m_6469_(DamageSource source, float monsterAmount) {
        // Incoming damage is counted only if the combat rig finds a part contact. Without one, the
        // hit is rejected.
        return CombatRigContacts.incoming(this, this, source, 2)
                .map(contact -> hurtContact(source, monsterAmount, contact.part(), contact.point()))
                .orElse(false);
    }

    /** Damage routed through a body-part entity, hitting at the source position or the body origin. */
    public boolean hurtPart(int part, DamageSource source, float monsterAmount) {
        // With no source position, the hit point is the body origin.
        return hurtPart(part, source, monsterAmount, source.m_7270_() == null ? m_20182_()
                : source.m_7270_());
    }

    private boolean hurtPart(int part, DamageSource source, float monsterAmount, Vec3 point) {
        // The held prey cannot hurt its captor, and evasion blocks living attackers unless the
        // source carries DamageTypeTags.f_268738_.
        if (grab.holding() && source.m_7639_() == grab.prey()) return false;
        if (hunt.evading() && source.m_7639_() instanceof LivingEntity && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        // Hits are ignored on clients, after death or capture, for DamageTypes.f_268450_, and for
        // non-finite or non-positive amounts.
        if (m_9236_().f_46443_ || !m_6084_() || hunt.captured() || source.m_276093_(DamageTypes.f_268450_) || !Float.isFinite(monsterAmount) || monsterAmount <= 0) return false;
        m_21223_();
        float sharpness = source.m_7639_() == null ? 1f
                : Blights.physicalMeat(this, Anatomy.multiplier(part, source) * 100f, MonsterHitzones.kind(source)) / 100f;
        if (!SharpnessCombat.contact(this, source, sharpness * 100)) return false;
        // Health damage is applied by the inherited handling inside AttackContext. The result
        // carries both the health loss and the part damage.
        AttackContext.Result result = AttackContext.resolve(this, "khezu", Anatomy.meat(part), 0,
                () -> super.m_6469_(source, monsterAmount * sharpness));
        if (!result.accepted()) return false; float damage = result.health();
        hunt.damaged(source, damage);
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != this) m_6710_(attacker);
        Anatomy.Zone zone = Anatomy.zone(part);
        // Part thresholds are 85% of the anatomy zone threshold. Legs (parts 5 and 6) are flagged
        // separately.
        PartHealth.Result partResult = partHealth.damage(part, result.part(), (float) (zone.threshold() * 0.85),
                zone.breakable(), part == 5 || part == 6);
        int previousBrokenMask = f_19804_.m_135370_(BROKEN);
        f_19804_.m_135381_(BROKEN, partHealth.brokenMask());
        // A break notice is sent only when the part's bit changes from clear to set, so each break
        // is announced once.
        if ((previousBrokenMask & 1 << part) == 0 && (partHealth.brokenMask() & 1 << part) != 0)
            PartBreakNotifications.send(this, PartHealth.NAMES[part], false, hunt.rewards::eligible);
        // Breaks and staggers cause a reaction only when the source type allows it, protection and
        // grace are off, the hunt does not block AI and no part reaction is already running.
        if ((partResult.newlyBroken() || partResult.staggered()) && PartDamageSources.allows(this, source)
                && !MonsterKnockdown.protectedFromBuildup(this) && !hunt.blocksAi() && staggerGrace == 0
                && m_6084_() && !partReaction(action())) {
            boolean high = false;
            // Leg staggers on the ground are counted; every second one escalates to a high reaction.
            if (partResult.staggered() && attachment() == 0 && m_20096_() && (part == 5 || part == 6)) {
                // Example: the first ground leg stagger plays a normal reaction and the second
                // escalates high and resets the count. A break also resets it.
                high = ++nativePartHigh[part] >= 2;
                if (high) nativePartHigh[part] = 0;
            }
            if (partResult.newlyBroken() && (part == 5 || part == 6)) nativePartHigh[part] = 0;
            beginPartReaction(part, point, partResult.newlyBroken(), high);
            // Ignore further part reactions until the started clip has played out.
            staggerGrace = KhezuActions.get(action()).duration() + 40;
        }
        // During a protected/in-flight reaction normal attacks must not accumulate.
        if (MonsterKnockdown.protectedFromBuildup(this) || staggerGrace > 0) partHealth.resetStagger();
        // Only living attackers build rage. A rage trigger enrages for 1200 ticks and roars when
        // free and grounded.
        if (source.m_7639_() instanceof LivingEntity
                && MonsterRage.receive(this, damage, enraged(), 0.08f)) {
            rageDamage = 0;
            enrageTicks = 1200;
            f_19804_.m_135381_(ENRAGED, true);
            if (!hunt.blocksAi() && isFree() && attachment() == 0 && m_20096_()) {
                MonsterRage.takeRoar(this);
                begin("roar");
                roarCooldown = 400;
            }
        }
        return true;
    }
    @Override public void m_6667_(DamageSource source) {
        if (!m_9236_().f_46443_) {
            // On the server, dying ends the ride, drops all intents, stops any preview, seals
            // rewards and starts the death clip, with m_21557_ set to true.
            hunt.exitRide(); stopForHunt(); f_19804_.m_135381_(PREVIEW, -1.0f); demo = false; m_20242_(false); hunt.rewards.seal(false);
            begin("death"); m_21557_(true);
        }
        super.m_6667_(source);
    }
    @Override protected void m_6153_() {
        // f_20919_ stops growing at 300 so the inherited death counter cannot run past that value.
        f_20919_ = Math.min(f_20919_ + 1, 300);
        if (!m_9236_().f_46443_) {
            hunt.tickCorpse();
            // The body is removed only after the death clip plays through, with loot dropped just
            // before.
            if (animationTicks() >= KhezuActions.get("death").duration()) { dropCompletedDeathLoot(); m_146870_(); }
        }
    }
    /** Death loot is deferred until the death animation has finished. */
    @Override protected void m_6668_(DamageSource source) {
        // The source is kept for dropCompletedDeathLoot, which runs when the clip ends.
        deferredDeathSource = source;
    }

    private DamageSource deferredDeathSource;
    /**
     * Saved to NBT so a reload after the drop does not drop the loot twice.
     */
    private boolean deathLootDropped;

    private void dropCompletedDeathLoot() {
        if (deathLootDropped || !(m_9236_() instanceof ServerLevel level)) return;
        deathLootDropped = true;
        // A missing stored source, as after a reload, falls back to m_269264_().
        super.m_6668_(deferredDeathSource == null ? m_269291_().m_269264_() : deferredDeathSource);
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81455_, this)
                .m_287286_(LootContextParams.f_81460_, m_20182_()).m_287235_(LootContextParamSets.f_81416_);
        java.util.List<String> tables = new java.util.ArrayList<>(java.util.List.of("carve", "carve", "carve"));
        // Rolls three carve tables plus one per set bit among the first 8 broken-part bits.
        // Example: mask 0b101 adds part_0 and part_2, giving five rolls.
        for (int i = 0; i < 8; i++) if ((brokenParts() & 1 << i) != 0) tables.add("part_" + i);
        // Three carve rolls plus one roll per broken body part.
        if (!CreatureOnlyRuntime.ENABLED) {
            for (String name : tables) {
                level.m_7654_().m_278653_().m_278676_(new ResourceLocation("mhr", "hunting/khezu/" + name))
                        .m_287195_(params).forEach(this::m_19983_);
            }
        }
        // Every eligible player in the level is still credited with the completed hunt.
        for (ServerPlayer slayer : level.m_6907_())
            if (hunt.rewards.eligible(slayer.m_20148_()))
                CreatureOnlyRuntime.completeHunt(slayer, new ResourceLocation("mhr", "khezu"), false);
    }

    /**
     * Clears target, navigation, grab and attachment so the hunt can take over a still body.
     */
    public void stopForHunt() { m_21573_().m_26573_(); m_6710_(null); releaseGrab(); if (attachment() != 0 || anchor != null) detach(); m_20242_(false); }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        MonsterTerrainNavigation.save(this, tag);
        corpse.save(tag);
        tag.m_128379_("KhezuDeathLootDropped", deathLootDropped);
        // A living monster saves 0. A dead one saves its death-clip age clamped to the clip length
        // so the load can resume it.
        tag.m_128405_("KhezuDeathElapsed", m_6084_() ? 0
                : Mth.m_14045_((int) animationTicks(), 0, KhezuActions.get("death").duration()));
        CompoundTag persistentParts = new CompoundTag(); partHealth.save(persistentParts); tag.m_128365_("MhrParts", persistentParts);
        tag.m_128405_("KhezuNativePartsSchema", 1);
        for (int i = 0; i < nativePartHigh.length; i++) tag.m_128405_("KhezuNativeHigh" + i, nativePartHigh[i]);
        // A running part reaction saves its clip, age, down-hold and surface tilt so it can resume
        // exactly.
        if (partReaction(action())) {
            tag.m_128359_("KhezuPartReaction", action());
            tag.m_128347_("KhezuPartReactionAge", animationTicks());
            tag.m_128405_("KhezuNativeDownHold", nativeDownHold);
            tag.m_128350_("KhezuPartSurfaceFrom", f_19804_.m_135370_(SURFACE_FROM));
            tag.m_128356_("KhezuPartSurfaceElapsed", Math.max(0L,
                    m_9236_().m_46467_() - f_19804_.m_135370_(SURFACE_START)));
        }
        tag.m_128405_("MhrEnrage", enrageTicks);
        tag.m_128405_("MhrStamina", stamina); tag.m_128405_("MhrExhaustion", exhaustedTicks); tag.m_128350_("MhrRageDamage", rageDamage);
        tag.m_128365_("MhrHunt", hunt.save());
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        corpse.load(tag);
        deathLootDropped = tag.m_128471_("KhezuDeathLootDropped");
        partHealth.load(tag.m_128469_("MhrParts")); f_19804_.m_135381_(BROKEN, partHealth.brokenMask());
        enrageTicks = Math.max(0, tag.m_128451_("MhrEnrage")); f_19804_.m_135381_(ENRAGED, enrageTicks > 0);
        stamina = tag.m_128441_("MhrStamina") ? Mth.m_14045_(tag.m_128451_("MhrStamina"), 0, 100) : 100;
        exhaustedTicks = Math.max(0, tag.m_128451_("MhrExhaustion")); rageDamage = Math.max(0, tag.m_128457_("MhrRageDamage"));
        // Loading always starts from a grounded idle clip with a 30-tick recovery before the
        // special cases below.
        setAttachment(0); m_20242_(false);
        f_19804_.m_135381_(ACTION, "idle"); f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
        recovery = 30; hunt.load(tag.m_128469_("MhrHunt"));
        // Captured monsters resume at the end of the capture clip.
        if (hunt.captured()) f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_() - KhezuActions.get("captured").duration());
        // Dead monsters resume the death clip at the saved elapsed tick.
        if (!m_6084_()) {
            begin("death");
            // Saves without the elapsed key fall back to the hunt's CorpseTicks value.
            int elapsed = tag.m_128441_("KhezuDeathElapsed")
                    ? tag.m_128451_("KhezuDeathElapsed")
                    : tag.m_128469_("MhrHunt").m_128451_("CorpseTicks");
            f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_() - Mth.m_14045_(elapsed, 0,
                    KhezuActions.get("death").duration()));
        }
        // Counters are clamped to 0..1 because the second stagger resets them.
        for (int i = 0; i < nativePartHigh.length; i++) nativePartHigh[i] = Math.max(0, Math.min(1, tag.m_128451_("KhezuNativeHigh" + i)));
        String reaction = tag.m_128461_("KhezuPartReaction");
        // A saved reaction resumes only on a living, unblocked monster and only if its clip name
        // is known.
        if (m_6084_() && !hunt.blocksAi() && partReaction(reaction) && KhezuActions.names().contains(reaction)) {
            cancelPartIntent();
            begin(reaction);
            double age = tag.m_128459_("KhezuPartReactionAge");
            // The age is clamped to 0–72000 and a non-finite value becomes 0.
            f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_() - (long) Math.max(0, Math.min(72000, Double.isFinite(age) ? age : 0)));
            nativeDownHold = Math.max(0, Math.min(PART_DOWN_LOOP_TICKS, tag.m_128451_("KhezuNativeDownHold")));
            float from = tag.m_128457_("KhezuPartSurfaceFrom");
            f_19804_.m_135381_(SURFACE_FROM, Float.isFinite(from) ? Mth.m_14036_(from, 0f, 180f) : 0f);
            // Surface elapsed is clamped to 8, the length of the tilt transition, and the angle to
            // 0–180. Stagger grace is restored so the resumed reaction is not interrupted.
            f_19804_.m_135381_(SURFACE_START, m_9236_().m_46467_() - Math.max(0L, Math.min(8L, tag.m_128454_("KhezuPartSurfaceElapsed"))));
            recovery = 0;
            staggerGrace = KhezuActions.get(reaction).duration() + 40;
        }
        // Navigation state is loaded last so the action reset above does not cancel it.
        MonsterTerrainNavigation.load(this, tag);
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * One cached pose sample with the inputs it was built from. Matrices and part bounds are
     * filled in lazily by poseMatrices and partBounds.
     */
    private static final class PoseCache {
        long gameTime, start;
        int sequence, transition, attachment;
        float partial, angle, speed;
        boolean grounded;
        boolean completedAnimation;
        String action;
        CompoundTag originTag;
        float[][] pose;
        Matrix4f[] matrices;
        AABB[] bounds;
        Vec3 boundsOrigin;
        float boundsYaw;
    }

    @Override protected void m_7625_(DamageSource source, boolean playerKill) {
        // Both inherited drop paths are skipped while CreatureOnlyRuntime is enabled.
        if (!CreatureOnlyRuntime.ENABLED) super.m_7625_(source, playerKill);
    }

    @Override protected void m_5907_() {
        if (!CreatureOnlyRuntime.ENABLED) super.m_5907_();
    }
}
