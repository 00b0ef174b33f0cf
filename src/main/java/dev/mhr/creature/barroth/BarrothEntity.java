/*
 * Runs a Barroth monster as a server-driven state machine over named animation actions. The synced
 * data carries the current and previous action key, start tick, age base and rate, so clients can
 * rebuild the same action age and blend poses. Each server AI step in m_8107_ hands control to one
 * handler, checked in priority order: hunt and ailment, flash, recovery hold, leap, knockdown,
 * turn, backstep, ride, locomotion, and finally attack playback with root motion, hit windows and
 * mud throws. When a clip ends, finishAction either chains the next clip or holds a recovery pose,
 * and the hold then calls continueCombat to choose the next move. Damage arrives per rig part
 * through hurtContact, which updates the mud, break and stagger accumulators, while the ride,
 * trap, ailment, preview and demo flags gate every other path.
 */
package dev.mhr.creature.barroth;

import com.google.gson.JsonObject;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.PartDamageSources;
import dev.mhr.combat.rig.AttackWindows;
import dev.mhr.combat.rig.CombatRigContacts;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigPreview;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.entity.ai.MonsterNaturalAiGoal;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.equipment.PartBreakNotifications;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.hunting.CaptureTarget;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideEnvironment;
import dev.mhr.hunting.RideRules;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Server-authoritative Barroth with native authored movement and combat. */
public final class BarrothEntity extends PathfinderMob implements CombatRigPreview,
        MonsterTerrainNavigation.Host, MonsterCombatant, AilmentHost,
        RideControllers.Provider, CaptureTarget, CarveTarget, CorpseBody {
    /**
     * Current and previous action keys. poseAt uses the previous key, together with PREVIOUS_AGE,
     * OLD_RATE, TRANSITION_START and TRANSITION_LENGTH, to cross-fade the outgoing clip into the
     * new one on both sides.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> PREVIOUS = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Game tick at which AGE_BASE was last set; actionAge computes AGE_BASE + (now - START +
     * partialTick) * RATE, so rebasing START and AGE_BASE together changes the rate without a jump
     * in age.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> TRANSITION_START = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> OLD_RATE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> TRANSITION_LENGTH = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Pose sampled just before the last action switch. It is the source of the blend; on the
     * client it is replaced by lastLocalPose when a new GENERATION arrives.
     */
    private BarrothAssets.Frame transitionPose;
    private BarrothAssets.Frame lastLocalPose;
    /**
     * Number of chained derivative attacks since the last non-attack action. naturalDerivative
     * caps it at 1, or at 2 while enraged, and comboTarget ties the chain to one target.
     */
    private int comboDepth;
    private UUID comboTarget;
    /**
     * Set by advanceContact when a hit window lands. attackContact is set only when the victim is
     * the current target, and finishAction reads it to add a miss delay.
     */
    private UUID actionContactTarget;
    private boolean actionContact;
    private boolean attackContact;

    /**
     * Age the outgoing action had reached at the switch; the outgoing clip keeps sampling forward
     * from here during the blend.
     */
    private static final EntityDataAccessor<Float> PREVIOUS_AGE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RATE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AGE_BASE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Frozen action age while a preview is paused; actionAge returns it ahead of every other
     * source.
     */
    private static final EntityDataAccessor<Float> PREVIEW_AGE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Incremented by every startAction. Its change invalidates the pose cache, restarts the attack
     * windows and lets clients capture the transition pose.
     */
    private static final EntityDataAccessor<Integer> GENERATION = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bitmask over the seven parts, one bit per part, so 127 means every part is coated with mud.
     * The layout matches the index order of the bones array in throwMud: body, head, two arms, two
     * legs, tail.
     */
    private static final EntityDataAccessor<Integer> MUD = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Broken-part bitmask in the same bit layout; bit 6 (value 64) is the tail, and tailCut reads
     * it.
     */
    private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ride state: 0 when not ridden, 1 after readyRide, and 2 while ride_mount and the ride_
     * actions run. RIDE_TIME and RIDE_GAUGE go with it.
     */
    private static final EntityDataAccessor<Integer> RIDE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_TIME = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIDE_GAUGE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> PREVIEW = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Evade count for the ride controller, which starts at 3 and is read and written only through
     * rideEvades.
     */
    private static final EntityDataAccessor<Integer> EVADES = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Gesture id, length and start tick; rideGesture() reports the id only while the gesture age
     * is below its length.
     */
    private static final EntityDataAccessor<Integer> GESTURE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> GESTURE_LENGTH = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> GESTURE_START = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> STEERING = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Vector3f> RIDE_ORIGIN = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Integer> RIDE_RECOVERY = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private final AttackWindows windows = new AttackWindows();
    private CombatRigPart<?>[] parts;
    private final BarrothRideController ride = new BarrothRideController(this);
    /**
     * Per-part accumulators indexed 0..6. mudDamage counts toward mud_capacity_by_part, partDamage
     * toward break_threshold and staggerDamage toward stagger_threshold.
     */
    private final float[] mudDamage = new float[7];
    private final float[] partDamage = new float[7];
    private final float[] staggerDamage = new float[7];
    /**
     * UUIDs of players whose hits were accepted; part-break notices are addressed to them.
     */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Ticks left during which hits add no stagger; it is set to 60 after each stagger or break
     * reaction.
     */
    private int staggerGrace;
    /**
     * Starts just below zero so that sound cues at age 0 fall inside the first window passed to
     * BarrothSounds.tick.
     */
    private float soundAge = -0.001F;
    /**
     * Set in beginAttack from the distance to the target divided by the charge stride, clamped to
     * 16..65.
     */
    private int chargeTicks;
    /**
     * Mud volleys thrown in the current mud_throw; the fifth one switches to mud_throw_end, and
     * startAction resets the count.
     */
    private int mudVolleys;
    private boolean flashOwned;
    private boolean rideLaunchContact;
    /**
     * Ticks of wall-recoil push-back already tried; recoilStep stops trying after 16.
     */
    private int recoilBlockedTicks;
    /**
     * Tick until which wallAttackBlocked() returns true; it is set to 100 ticks ahead when a
     * charge-type attack stops against a wall.
     */
    private int wallAttackUntil;
    /**
     * Frames keyed by sampled age. The whole cache is valid only for one world tick, generation,
     * hold state and preview state, and it holds at most 16 entries, evicting the oldest by
     * insertion order.
     */
    private final Map<Float, BarrothAssets.Frame> poseCache = new LinkedHashMap<>();
    private long poseCacheTick = Long.MIN_VALUE;
    private int poseCacheGeneration = -1;
    private boolean poseCacheHeld;
    private boolean poseCachePreview;

    /**
     * Leap state: leapY is the vertical step per tick and decays every tick, leapTravel is the
     * fixed horizontal step per tick, and leapGravity keeps the no-gravity flag so that cancelLeap
     * can restore it.
     */
    private boolean leapActive;
    private boolean leapGravity;
    private int leapAge;
    /**
     * Starts at 0.8 in launchLeap; tickLeap sets it to 0 when a ceiling stops the rise.
     */
    private double leapY;
    private Vec3 leapTravel = Vec3.f_82478_;
    /**
     * Ticks before naturalCombatTick may pick an action; it starts at 40 and is refilled from
     * post_action_ticks after an idle finish.
     */
    private int cooldown = 40;
    private int mudCooldown = 0;
    /**
     * Ticks spent in the mud_roll loop; rolling continues while it is below 100 and mud is still
     * near.
     */
    private int mudChannel = 0;
    private int rideCooldown = 0;
    /**
     * Remaining ticks in the down or down_right loop before the matching end clip starts;
     * knockdowns set it to 140.
     */
    private int downTimer = 0;
    /**
     * Action age handled on the previous tick. Root motion, turn travel and contact sweeps all
     * span previousAge to the current age, so it has to be updated after each of them.
     */
    private float previousAge;
    private Vec3 previousOrigin;
    private float previousYaw;
    private boolean savedNoAI;
    /**
     * scriptedDemo marks a playDemo run; savedNoAI keeps the caller's NoAI flag so that endDemo,
     * resumePreview and saving can put it back.
     */
    private boolean scriptedDemo;
    /**
     * True from beginAilment to finishAilment; while it is set, attacks, rides, stagger buildup
     * and the natural AI goal are all blocked.
     */
    private boolean ailmentOwned;
    /**
     * Target already greeted with a roar; naturalCombatTick roars once for each new target UUID.
     */
    private UUID aggro;
    private static final EntityDataAccessor<Float> TURN_ANGLE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PREVIOUS_TURN_ANGLE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Yaw at turn start. turnCorrection is the summed nudge toward a queued attack's facing,
     * clamped to ±12 degrees.
     */
    private float turnStartYaw;
    private float turnCorrection;
    private int turnBlockedTicks;
    /**
     * After 6 blocked turn ticks the turn is abandoned, and beginTurn refuses new turns for these
     * 40 ticks.
     */
    private int turnRetryDelay;
    private int backstepCooldown;
    private BlockPos mudTarget;
    /**
     * Path, speed and target captured by beginNavigationTurn; when the turn finishes, tickTurn
     * hands them to continueCombat or restores the path.
     */
    private Path resumeTurnPath;
    private double resumeTurnSpeed;
    private UUID resumeTurnTarget;
    /** Authored attack chosen during combat movement while a safe turn finishes. */
    private String queuedAttack;
    private int recoveryTicks;
    private int pendingDeathExperience;
    /**
     * The most recent first: attack families (up to 5) and clip sources (up to 8), trimmed in
     * beginAttack and read by attackNovelty and variantNovelty.
     */
    private final Deque<String> recentAttacks = new ArrayDeque<>();
    private final Deque<String> recentVariants = new ArrayDeque<>();
    private final CombatMoveSelector moveSelector = new CombatMoveSelector(5, 8, false);
    /**
     * Follow-up window opened when a launching hit lands on the target; it lasts 220 ticks with a
     * 300-tick cooldown, and followUps counts the windows used.
     */
    private UUID followUpTarget;
    private int followUpUntil;
    private int followUpCooldown;
    private int followUps;
    /**
     * Recovery hold flag. While it is set, actionAge returns the frozen HOLD_AGE; the PREVIOUS_
     * copies let the outgoing pose be rebuilt as held during the blend.
     */
    private static final EntityDataAccessor<Boolean> HOLD = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> PREVIOUS_HOLD = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> HOLD_AGE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> PREVIOUS_HOLD_AGE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Remaining rage ticks published by publishRage; enraged() is true above 0.
     */
    private static final EntityDataAccessor<Integer> RAGE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CAPTURED = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Corpse fade tick passed to CorpseLifecycle, with -1 as its default.
     */
    private static final EntityDataAccessor<Long> FADE = SynchedEntityData.m_135353_(BarrothEntity.class, EntityDataSerializers.f_244073_);
    private final CorpseLifecycle corpse = new CorpseLifecycle(this, FADE);
    public final BarrothHunt hunt = new BarrothHunt(this);
    private int disengageUntil;
    private final BarrothNavigation terrain = new BarrothNavigation(this);
    /**
     * Matched against the exact action key, while ATTACKS below is matched against family(), so
     * variant keys of an attack family count as attacks.
     */
    private static final Set<String> LOCOMOTION = Set.of("idle", "idle_alt",
            "walk", "run", "tired_idle", "tired_walk", "tired_run", "ride_idle", "ride_run");
    /**
     * Attack families. attacking() and beginAttack test them, startAction scales their rate, and
     * the combo state is kept only across these.
     */
    private static final Set<String> ATTACKS = Set.of("charge_start", "charge", "charge_end",
            "charge_fast", "head_start", "head_slam", "side_tackle", "side_bite", "bite",
            "cut_bite", "tail_sweep", "tail_short", "jump_attack_start", "jump_attack_rise",
            "jump_attack_air", "jump_attack_land", "mud_throw_start", "mud_throw",
            "mud_throw_end", "ride_launch");
    /**
     * Tick before which naturalCombatTick will not issue a new pursuit path or detour;
     * naturalLastGoal is the target position of the last path.
     */
    private int naturalRepathAt;
    private Vec3 naturalLastGoal;

    public boolean wallAttackBlocked(){return f_19797_<wallAttackUntil;}

    CombatMoveSelector moveSelector(){return moveSelector;}
    /**
     * Weight multiplied by 0.3 for each of the last 8 variants that shared this key's clip source,
     * e.g. two earlier uses give 0.09.
     */
    public double variantNovelty(String key){
        String source=BarrothAssets.get(key).source();double weight=1;
        for(String previous:recentVariants)if(previous.equals(source))weight*=0.3;
        return weight;
    }
    /**
     * True while the current target is the one launched by applyImpact and the 220-tick window is
     * still open.
     */
    public boolean followUpPending(){
        return followUpTarget!=null&&f_19797_<followUpUntil&&validTarget(m_5448_())
                &&followUpTarget.equals(m_5448_().m_20148_());
    }
    public int followUpCount(){return followUps;}
    public String lastAttackFamily(){return recentAttacks.peekFirst();}
    /**
     * Earlier uses of a family cut its weight: the two most recent entries multiply by 0.35 and
     * older ones by 0.65, e.g. matches at positions 0 and 3 give 0.2275.
     */
    public double attackNovelty(String family){
        double weight=1;int i=0;
        for(String previous:recentAttacks){
            if(previous.equals(family))weight*=i<2?0.35:0.65;
            i++;
        }
        return weight;
    }
    /**
     * Drops the target and the roar memory, stops navigation and sets disengageUntil 100 ticks
     * ahead.
     */
    public void abandonPursuit(){
        m_6710_(null);aggro=null;
        disengageUntil=f_19797_+100;
        f_21344_.m_26573_();
    }
    /**
     * Shallow water is water in which BarrothWater.shallow holds at the block position;
     * deepWater() is the opposite case while still in water.
     */
    @Override public boolean shallowWaterSteps(){return m_20069_()&&!deepWater();}
    @Override public boolean avoidDeepWaterPaths(){return true;}
    @Override public boolean walkableWaterAt(BlockGetter world,BlockPos pos){return BarrothWater.shallow(world,pos);}
    public boolean fatigued(){return StatusEngine.active(this, StatusType.EXHAUST);}
    public boolean enraged(){return f_19804_.m_135370_(RAGE)>0;}
    void publishRage(int remaining){f_19804_.m_135381_(RAGE,remaining);}
    void markCaptured(){f_19804_.m_135381_(CAPTURED,true);}
    public boolean hudCaptured(){return f_19804_.m_135370_(CAPTURED);}
    public int brokenMask(){return f_19804_.m_135370_(BROKEN);}
    boolean ailmentOwned(){return ailmentOwned;}
    public boolean deepWater(){
        if(!m_20069_())return false;
        return !BarrothWater.shallow(m_9236_(),m_20183_());
    }
    /**
     * Stops terrain traversal, any leap, navigation and attack windows, and zeroes all movement
     * inputs and velocity.
     */
    public void cancelMovement(){
        MonsterTerrainNavigation.cancel(this);cancelLeap();f_21344_.m_26573_();windows.stop();
        m_7910_(0);m_21564_(0);m_21570_(0);m_20256_(Vec3.f_82478_);
    }
    /**
     * Restarts the loop clip of the first active ailment in the order sleep, paralysis, stun, and
     * of no later one.
     */
    void resumeTrapAilment(){
        for(StatusType type:List.of(StatusType.SLEEP,StatusType.PARALYSIS,StatusType.STUN))
            if(StatusEngine.active(this,type)){startAction(hunt.ailmentKey(type,false));break;}
    }
    @Override public CorpseLifecycle corpseLifecycle(){return corpse;}
    @Override public boolean trap(ServerPlayer owner){return trap(owner,false);}
    /**
     * Trapping runs only on the server, through hunt.trap.
     */
    @Override public boolean trap(ServerPlayer owner,boolean pit){
        return !m_9236_().f_46443_&&hunt.trap(owner,pit);
    }
    @Override public void tranq(ServerPlayer owner){
        if(!m_9236_().f_46443_)hunt.tranq(owner);
    }
    /**
     * A capture device reaches the monster only while it is on the ground, not in deep water, and
     * a sphere sweep at center meets a hurt volume.
     */
    @Override public boolean captureContact(Vec3 center,double radius){
        return m_20096_()&&!deepWater()&&CombatQueries.sweep(this,center,center,radius).isPresent();
    }
    @Override public Entity entity(){return this;}
    @Override public boolean canCarve(ServerPlayer player){return false;}
    @Override public int remainingCarves(ServerPlayer player){return 0;}
    @Override public boolean claimCarve(ServerPlayer player){return false;}
    /**
     * Clamps the player's eye position into each unpadded hurt box and returns the closest such
     * point, or null when there are no volumes.
     */
    @Override public Vec3 carveContact(ServerPlayer player){
        Vec3 eye=player.m_146892_();Vec3 best=null;double distance=Double.MAX_VALUE;
        for(CombatVolume volume:precisePoseVolumes(0)){
            AABB bounds=volume.bounds();Vec3 point=new Vec3(
                    Mth.m_14008_(eye.f_82479_,bounds.f_82288_,bounds.f_82291_),
                    Mth.m_14008_(eye.f_82480_,bounds.f_82289_,bounds.f_82292_),
                    Mth.m_14008_(eye.f_82481_,bounds.f_82290_,bounds.f_82293_));
            if(point.m_82557_(eye)<distance){distance=point.m_82557_(eye);best=point;}
        }
        return best;
    }
    public int decisionDelay(){return cooldown;}
    /**
     * Enraged monsters spend no stamina.
     */
    public void exert(float amount){if(!enraged())StatusEngine.exert(this,amount);}

    /**
     * Builds one CombatRigPart per logical rig part and zeroes the water path malus.
     */
    public BarrothEntity(EntityType<? extends BarrothEntity> type,Level level){
        super((EntityType)type,level);
        f_21342_=new BarrothMoveControl(this);
        f_21364_=25;
        List<CombatRigProfile.Part> logical=combatRig().parts();
        parts=new CombatRigPart[logical.size()];
        m_21441_(BlockPathTypes.WATER,0);
        for(int i=0;i<parts.length;i++)parts[i]=new CombatRigPart<>(this,logical.get(i).index());
        // Moves the shared id counter on by parts.length+1, so the body gets the first id and the
        // overridden m_20234_ gives the parts the ids that follow.
        m_20234_(f_19843_.getAndAdd(parts.length+1)+1);
    }

    /**
     * Health and movement come from tuning JSON, with movement scaled by WORLD_RATIO; the other
     * attribute values are fixed numbers.
     */
    public static AttributeSupplier.Builder attributes(){
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_,BarrothAssets.TUNING.get("max_health").getAsDouble())
                .m_22268_(Attributes.f_22281_,8.0).m_22268_(Attributes.f_22279_,
                        BarrothAssets.BEHAVIOR.get("movement_attribute").getAsDouble()*BarrothAssets.WORLD_RATIO)
                .m_22268_(Attributes.f_22277_,128.0)
                .m_22268_(Attributes.f_22278_,1.0);
    }

    /**
     * Synced defaults: idle action, rate 1, the full 6.666667-tick blend, full mud coat (127), 3
     * evades and FADE -1.
     */
    @Override protected void m_8097_(){
        super.m_8097_();f_19804_.m_135372_(RIDE_ORIGIN, new Vector3f());f_19804_.m_135372_(RIDE_RECOVERY,0);f_19804_.m_135372_(OLD_RATE,1F);f_19804_.m_135372_(TRANSITION_LENGTH,6.666667F);f_19804_.m_135372_(TRANSITION_START,0L);f_19804_.m_135372_(HOLD_AGE,0F);f_19804_.m_135372_(PREVIOUS_HOLD_AGE,0F);f_19804_.m_135372_(HOLD,false);f_19804_.m_135372_(PREVIOUS_HOLD,false);f_19804_.m_135372_(ACTION,"idle");f_19804_.m_135372_(PREVIOUS,"idle");
        f_19804_.m_135372_(START,0L);f_19804_.m_135372_(PREVIOUS_AGE,0F);f_19804_.m_135372_(RATE,1F);f_19804_.m_135372_(AGE_BASE,0F);f_19804_.m_135372_(GENERATION,0);
        f_19804_.m_135372_(PREVIEW,false);f_19804_.m_135372_(PREVIEW_AGE,0F);f_19804_.m_135372_(MUD,127);f_19804_.m_135372_(BROKEN,0);f_19804_.m_135372_(RIDE,0);f_19804_.m_135372_(RIDE_TIME,0);f_19804_.m_135372_(RIDE_GAUGE,0);f_19804_.m_135372_(EVADES,3);f_19804_.m_135372_(GESTURE,0);f_19804_.m_135372_(GESTURE_LENGTH,0);f_19804_.m_135372_(GESTURE_START,0L);f_19804_.m_135372_(STEERING,0F);f_19804_.m_135372_(TURN_ANGLE,0F);f_19804_.m_135372_(PREVIOUS_TURN_ANGLE,0F);f_19804_.m_135372_(RAGE,0);f_19804_.m_135372_(CAPTURED,false);f_19804_.m_135372_(FADE, -1L);
    }

    @Override protected PathNavigation m_6037_(Level level){return new MonsterTerrainNavigation(this,level,46,10,42);}

    /**
     * Goal priorities: a float goal at 0, the natural combat goal at 1, the ambient wander goal at
     * 5 and retaliation targeting at 1.
     */
    @Override protected void m_8099_(){
        // Swims up only in deep water, so the monster stays walking on the bottom in shallow
        // water.
        f_21345_.m_25352_(0,new FloatGoal(this){@Override public boolean m_8036_(){return super.m_8036_()&&(!m_20069_()||deepWater());}});
        // The natural AI goal runs only when no demo, capture, trap, ride, ailment, preview pause
        // or hunter-tool suppression is in effect.
        f_21345_.m_25352_(1, new MonsterNaturalAiGoal(this, () -> !scriptedDemo
                && !hudCaptured() && !hunt.trapped() && rideState() == 0
                && !ailmentOwned && !previewPaused()&&!HunterToolEffects.suppressed(this), this::attacking,
                this::m_5448_, this::validTarget, () -> { m_6710_(null);
                queuedAttack = null; }, this::naturalCombatTick,
                () -> { queuedAttack = null; terrain.reset(); }));
        f_21345_.m_25352_(5,new AmbientGoal());
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    /**
     * Pins body and head yaw to the entity yaw, so only face(), the turn code and root motion
     * rotate the body.
     */
    @Override protected BodyRotationControl m_7560_(){
        return new BodyRotationControl(this){
            @Override public void m_8121_(){f_20883_=m_146908_();f_20885_=m_146908_();}
        };
    }
    /**
     * Also pins the body yaw and passes the distance through unchanged.
     */
    @Override protected float m_5632_(float yaw,float distance){
        f_20883_=m_146908_();f_20885_=m_146908_();return distance;
    }
    /**
     * Adds the wrapped difference, so yaw stays continuous: at 350 facing -5 gives 355, not -5.
     */
    public void face(float yaw){
        float continuous=m_146908_()+Mth.m_14177_(yaw-m_146908_());
        m_146922_(continuous);
        f_20883_=continuous;m_5616_(continuous);
    }
    public boolean recovering(){return f_19804_.m_135370_(HOLD);}

    /**
     * && binds tighter than ||, so this is locomotion, or recovering, or a turn whose clip has
     * finished.
     */
    public boolean decisionReady(){return locomotion()||recovering()||turning()
            &&actionAge(0)>=BarrothAssets.get(action()).ticks();}

    /**
     * Turns for a navigation path, then remembers the path so tickTurn can resume it.
     */
    public boolean beginNavigationTurn(float yaw,double speed){
        Path pending=f_21344_.m_26570_();LivingEntity target=m_5448_();
        // When a visible target is more than 12 blocks away (144 squared), the turn aims at the
        // target instead of along the path.
        if(validTarget(target)&&m_20280_(target)>144&&m_21574_().m_148306_(target))
            yaw=(float)Math.toDegrees(Math.atan2(m_20185_()-target.m_20185_(),target.m_20189_()-m_20189_()));
        if(!beginTurn(yaw))return false;
        resumeTurnPath=pending;resumeTurnSpeed=speed;
        resumeTurnTarget=validTarget(m_5448_())?m_5448_().m_20148_():null;
        return true;
    }
    public String action(){return f_19804_.m_135370_(ACTION);}
    public boolean turning(){return BarrothTurns.active(action());}

    /**
     * A backstep needs a decision-ready, unridden, ailment-free state and then blocks the next one
     * for 100 ticks.
     */
    public boolean beginBackstep(){
        if(m_9236_().f_46443_||!decisionReady()||backstepCooldown>0||ailmentOwned||rideState()!=0)return false;
        backstepCooldown=100;f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);
        return startAction("backstep");
    }

    /**
     * Tests whether the body or rear hurt volumes, posed at the given origin and age, overlap
     * blocks above 0.45 blocks from the feet.
     */
    private boolean retreatBlocked(Vec3 origin,float age){
        CombatRigProfile p=combatRig();
        List<String> ids=p.shapes().stream().filter(s->s.role()==CombatRigProfile.Role.HURT&&shapeEnabled(s)).map(CombatRigProfile.Shape::id).toList();
        List<CombatVolume> volumes=new CombatRigPose(origin,modelToEntity(0),poseAt(age).solve()).selected(p,ids,this::combatPartEnabled);
        for(CombatVolume v:volumes){
            // Skips the head and arm parts (1 to 3), so only the body, the legs and the tail
            // count.
            if(v.part()!=0&&v.part()<4)continue;
            // Ignores boxes that are entirely below the step height, then clips the rest so that
            // their bottom starts at it.
            AABB b=v.bounds();if(b.f_82292_<=origin.f_82480_+.45)continue;
            b=new AABB(b.f_82288_,Math.max(b.f_82289_,origin.f_82480_+.45),b.f_82290_,b.f_82291_,b.f_82292_,b.f_82293_).m_82406_(.015);
            if(m_9236_().m_186434_(this,b).iterator().hasNext())return true;
        }
        return false;
    }

    /**
     * Backstep root motion is checked in steps of 0.15 blocks, e.g. 0.4 blocks of travel gives 3
     * steps.
     */
    private void tickBackstep(float age){
        f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);
        Vector3f delta=BarrothAssets.get(action()).clip().rootDelta(previousAge,age);modelToEntity(0).transformDirection(delta);
        Vec3 travel=new Vec3(delta.x,0,delta.z),origin=m_20182_();
        int steps=Math.max(1,(int)Math.ceil(travel.m_82553_()/.15));double safe=0;
        for(int i=1;i<=steps;i++){
            double t=i/(double)steps;if(retreatBlocked(origin.m_82549_(travel.m_82490_(t)),Mth.m_14179_((float)t,previousAge,age))){
                // At the first blocked step, it moves only the last safe fraction, stops and holds
                // recovery for 8 ticks.
                m_6478_(MoverType.SELF,travel.m_82490_(safe));m_20256_(Vec3.f_82478_);holdRecovery(8);return;
            }safe=t;
        }
        m_6478_(MoverType.SELF,travel);previousAge=age;
        if(age>=BarrothAssets.get(action()).ticks())holdRecovery(4);
    }

    /**
     * Starts a turn clip when the difference from body yaw is at least 18 degrees; quick_turn is
     * used with a valid target.
     */
    public boolean beginTurn(float targetYaw){
        if(m_9236_().f_46443_||!decisionReady()||!Float.isFinite(targetYaw)
                ||turnRetryDelay>0)return false;
        float angle=Mth.m_14177_(targetYaw-f_20883_);
        if(Math.abs(angle)<18)return false;
        resumeTurnPath=null;resumeTurnTarget=null;
        String key=validTarget(m_5448_())?"quick_turn":"turn";
        turnStartYaw=f_20883_;turnBlockedTicks=0;turnCorrection=0;startAction(key);
        // Playback rate is clip ticks over the angle-based duration, e.g. a 30-tick clip turning
        // in 20 ticks plays at 1.5, clamped by rate() to 0.15..3.
        f_19804_.m_135381_(TURN_ANGLE,angle);rate(BarrothAssets.get(key).ticks()/BarrothTurns.duration(key,angle));
        f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);m_20334_(0,m_20184_().f_82480_,0);
        return true;
    }

    /**
     * Rotates through the turn clip's yaw curve, with a head collision check and optional steering
     * toward a queued attack.
     */
    private void tickTurn(float age){
        f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);
        float before=f_20883_,angle=f_19804_.m_135370_(TURN_ANGLE);
        // While an attack is queued, nudge the turn toward its facing during the
        // first 80% of the clip, by at most 12 degrees in total.
        if(queuedAttack!=null&&validTarget(m_5448_())
                &&age<BarrothAssets.get(action()).ticks()*.8F){
            float desired=BarrothAttackPlan.facing(this,m_5448_(),queuedAttack);
            // Each tick adds at most 1.5 degrees toward the attack's facing.
            float correction=Mth.m_14036_(Mth.m_14177_(desired-turnStartYaw-angle),
                    -1.5F,1.5F);
            float total=Mth.m_14036_(turnCorrection+correction,-12F,12F);
            angle+=total-turnCorrection;turnCorrection=total;
            f_19804_.m_135381_(TURN_ANGLE,angle);
        }
        // Rotation toward the new yaw goes in steps of at most 3 degrees, e.g. 10 degrees gives 4
        // steps, so that the head is tested along the arc.
        float next=turnStartYaw-BarrothTurns.yaw(action(),angle,age);
        int steps=Math.max(1,(int)Math.ceil(Math.abs(next-before)/3));
        for(int i=1;i<=steps;i++){
            f_20883_=Mth.m_14179_(i/(float)steps,before,next);m_146922_(f_20883_);m_5616_(f_20883_);
            // A blocked step undoes this tick's rotation and pins the age; 6 blocked ticks give up
            // to idle and block new turns for 40 ticks.
            if(headBlockedAt(m_20182_(),Mth.m_14179_(i/(float)steps,previousAge,age))){
                f_20883_=before;m_146922_(before);m_5616_(before);holdActionAge(previousAge);
                if(++turnBlockedTicks>=6){turnRetryDelay=40;startAction("idle");}
                return;
            }
        }
        // The turn clip's own root travel is rotated by the yaw at turn start, not the current
        // yaw.
        Vector3f travel=BarrothTurns.travel(action(),angle,previousAge,age);
        new Matrix4f().rotateY((float)Math.toRadians(180-turnStartYaw)).scale(BarrothAssets.MODEL_TO_BLOCKS)
                .transformDirection(travel);
        m_6478_(MoverType.SELF,new Vec3(travel.x,0,travel.z));previousAge=age;
        // At the clip end the turn snaps to the exact target yaw and then resumes combat or the
        // saved path.
        if(age>=BarrothAssets.get(action()).ticks()){
            face(turnStartYaw+angle);
            Path pending=resumeTurnPath;
            UUID pendingTarget=resumeTurnTarget;
            double pendingSpeed=resumeTurnSpeed;
            resumeTurnPath=null;resumeTurnTarget=null;
            // With a target, continueCombat retries the queued attack; otherwise idle starts and
            // the saved path is restored if it is not finished.
            if (validTarget(m_5448_()) && !scriptedDemo)
                continueCombat(pending,pendingSpeed,pendingTarget);
            else { startAction("idle");
                if(pending!=null&&!pending.m_77392_())f_21344_.m_26536_(pending,pendingSpeed);
            }
        }
    }

    /**
     * Priority: paused preview age, then frozen hold age, then the running clock, which is kept
     * from going below 0.
     */
    public float actionAge(float partialTick){
        return previewPaused()?f_19804_.m_135370_(PREVIEW_AGE):recovering()?f_19804_.m_135370_(HOLD_AGE):Math.max(0,f_19804_.m_135370_(AGE_BASE)+
                (m_9236_().m_46467_()-f_19804_.m_135370_(START)+partialTick)*f_19804_.m_135370_(RATE));
    }
    public int generation(){return f_19804_.m_135370_(GENERATION);}
    public boolean locomotion(){return LOCOMOTION.contains(action());}
    public String family(){return BarrothAssets.family(action());}
    public boolean attacking(){return ATTACKS.contains(family());}
    public boolean broken(int part){return (f_19804_.m_135370_(BROKEN)&(1<<part))!=0;}

    /**
     * Mud takes precedence over the broken state: phase 1 is muddy, 2 is broken, 0 is bare.
     */
    public int hitzonePhase(int part){
        return muddy(part)?1:broken(part)?2:0;
    }
    public float partAccumulation(int part){return partDamage[part];}
    public float staggerAccumulation(int part){return staggerDamage[part];}
    /**
     * Shapes on bones under tail_5 are disabled once the tail is cut.
     */
    public boolean shapeEnabled(CombatRigProfile.Shape shape){return renderBone(BarrothAssets.SKELETON.index(shape.bone()));}
    private List<String> enabledShapes(List<String> ids){
        return ids.stream().filter(id->shapeEnabled(combatRig().shape(id))).toList();
    }
    boolean attackShapeEnabled(String id){
        CombatRigProfile.Shape shape=combatRig().shape(id);
        return shapeEnabled(shape)&&combatPartEnabled(shape.part());
    }
    /**
     * Collects the shapes of every hit window whose [start, end) range contains the current age.
     */
    @Override public List<CombatVolume> activeAttackVolumes(float partialTick){
        ArrayList<CombatVolume> out=new ArrayList<>();float age=actionAge(partialTick);
        CombatRigPose p=combatRigPose(partialTick);
        for(CombatRigProfile.Window w:combatRig().windows(action()))
            if(age>=w.start()&&age<w.end())out.addAll(p.selected(combatRig(),
                    enabledShapes(w.shapes()),this::combatPartEnabled));
        return out;
    }

    /**
     * Rejects the call on the client, for unknown keys, and on a dead entity unless the key is
     * death or pit_death.
     */
    public boolean startAction(String key){
        if(m_9236_().f_46443_||!BarrothAssets.ACTIONS.containsKey(key)||!m_6084_()&&
                !Set.of("death","pit_death").contains(key))return false;
        CreatureSoundNetwork.reset(this,false);
        // The pose is sampled before ACTION changes, so it becomes the blend source.
        BarrothAssets.Frame interrupted=pose(0);
        f_19804_.m_135381_(OLD_RATE,f_19804_.m_135370_(RATE));f_19804_.m_135381_(TRANSITION_START,m_9236_().m_46467_());
        String nextFamily=BarrothAssets.family(key);
        // Leaving mud_throw strips the parts whose mud damage reached capacity; throwMud postpones
        // that clearing during the throw.
        if(family().equals("mud_throw")&&!nextFamily.equals("mud_throw")){
            for(int part=0;part<7;part++)if(muddy(part)&&mudDamage[part]>=
                    BarrothAssets.TUNING.getAsJsonArray("mud_capacity_by_part").get(part).getAsFloat()){
                f_19804_.m_135381_(MUD,mudMask()&~(1<<part));mudDamage[part]=0;
            }
        }
        // The outgoing action, age, hold and turn angle are recorded before ACTION is overwritten,
        // because actionAge and action() still read the old clip here.
        mudVolleys=0;if(!BarrothTurns.active(key)){resumeTurnPath=null;resumeTurnTarget=null;}if(leapActive&&!Set.of("jump_attack_rise","jump_attack_air",
                "jump_rise","jump_air").contains(nextFamily))cancelLeap();f_19804_.m_135381_(PREVIOUS_HOLD,recovering());f_19804_.m_135381_(PREVIOUS_HOLD_AGE,f_19804_.m_135370_(HOLD_AGE));f_19804_.m_135381_(HOLD,false);recoveryTicks=0;poseCache.clear();f_19804_.m_135381_(PREVIOUS_TURN_ANGLE,f_19804_.m_135370_(TURN_ANGLE));f_19804_.m_135381_(PREVIOUS,action());f_19804_.m_135381_(PREVIOUS_AGE,actionAge(0));f_19804_.m_135381_(ACTION,key);
        // Runs after ACTION is set, so the blend length comes from the new clip's tick count.
        f_19804_.m_135381_(TRANSITION_LENGTH, blendLength(1));
        f_19804_.m_135381_(START,m_9236_().m_46467_());f_19804_.m_135381_(AGE_BASE,0F);f_19804_.m_135381_(RATE,1F);f_19804_.m_135381_(GENERATION,generation()+1);
        transitionPose=interrupted;actionContact=false;actionContactTarget=null;previousAge=0;soundAge=-0.001F;rideLaunchContact=false;
        recoilBlockedTicks=0;
        // Windows are restarted with the already incremented generation.
        previousOrigin=m_20182_();previousYaw=f_20883_;windows.begin(combatRig(),generation(),key,0,false);if(!ATTACKS.contains(nextFamily)
                &&!locomotion()&&!BarrothTurns.active(key)&&!key.equals("backstep")){
            comboDepth=0;comboTarget=null;queuedAttack=null;followUpTarget=null;
        }if(!locomotion()){f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);}if(ATTACKS.contains(nextFamily))rate(StatusEngine.actionRate(this)*
                (enraged()?BarrothAssets.BEHAVIOR.get("rage_action_rate").getAsFloat():1));
        return true;
    }

    /**
     * Restores the saved gravity flag and keeps only downward vertical velocity.
     */
    private void cancelLeap(){
        if(!leapActive)return;leapActive=false;f_19789_=0;m_20242_(leapGravity);
        m_20334_(0,Math.min(0,leapY),0);
    }

    @Override public boolean m_142535_(float distance,float multiplier,DamageSource source){
        // Barroth's authored hops intentionally lift the body; they are not fall events.
        if(leapActive||MonsterTerrainNavigation.active(this)||ride.traversing()){f_19789_=0;return false;}
        return super.m_142535_(distance,multiplier,source);
    }

    /**
     * Lifts off with gravity disabled; tickLeap then drives the whole arc by hand.
     */
    private void launchLeap(boolean attack){
        leapGravity=m_20068_();leapActive=true;leapAge=0;leapY=.8;f_19789_=0;
        m_20242_(true);m_6853_(false);m_20256_(Vec3.f_82478_);
        // By default the jump covers 4*WORLD_RATIO blocks straight ahead along body yaw.
        Vec3 wish=Vec3.m_82498_(0,f_20883_).m_82490_(4*BarrothAssets.WORLD_RATIO);
        if(attack&&m_5448_()!=null){
            BarrothAttackPlan.Reach r=BarrothAttackPlan.reach("jump_attack_land");
            // An attack leap aims so that the landing clip's reach offset ends on the target, in
            // the horizontal plane only.
            wish=m_5448_().m_20182_().m_82546_(r.rotated(f_20883_)).m_82546_(m_20182_()).m_82542_(1,0,1);
        }
        // Spread over 22 ticks and capped at 0.42*WORLD_RATIO per tick, e.g. a 20-block wish at
        // ratio 1 gives 0.91, which is capped to 0.42.
        leapTravel=wish.m_82490_(1/22d);
        if(leapTravel.m_82553_()>0.42*BarrothAssets.WORLD_RATIO)leapTravel=leapTravel.m_82541_().m_82490_(0.42*BarrothAssets.WORLD_RATIO);
    }

    /**
     * Moves by leapTravel plus leapY each tick and advances rise, air and land clips.
     */
    private void tickLeap(){
        leapAge++;f_19789_=0;m_20242_(true);m_20256_(Vec3.f_82478_);
        boolean descending=leapY<=0;
        Vec3 travel=leapTravel.m_82520_(0,leapY,0);double oldY=m_20186_();
        if(headBlockedAt(m_20182_().m_82549_(travel),actionAge(0))){
            travel=new Vec3(0,Math.min(0,leapY),0);
        }
        m_6478_(MoverType.SELF,travel);
        // If an upward move was cut short by a ceiling, the rise ends at once.
        if(leapY>0&&m_20186_()-oldY<leapY-.001)leapY=0;
        // Decay step: 0.8 becomes 0.7056, then 0.6131, and it turns negative after about ten
        // ticks.
        leapY=(leapY-0.08)*0.98;
        // Landing needs a descending tick on the ground; 100 ticks in the air force idle, and a
        // finished rise clip switches to the air clip.
        if(descending&&m_20096_()){String landing=family().startsWith("jump_attack")?"jump_attack_land":"jump_land";cancelLeap();startAction(landing);}
        else if(leapAge>=100){cancelLeap();startAction("idle");}
        else if(actionAge(0)>=BarrothAssets.get(action()).ticks()&&family().endsWith("rise"))
            startAction(family().startsWith("jump_attack")?"jump_attack_air":"jump_air");
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Refused while an ailment, knockdown, hunter tool, trap or capture applies; it faces the
     * attack's yaw first.
     */
    public boolean beginAttack(String key,LivingEntity target){
        if(m_9236_().f_46443_||!validTarget(target)||!ATTACKS.contains(BarrothAssets.family(key))
                ||ailmentOwned||nativeKnockdownPose()||HunterToolEffects.suppressed(this)
                ||hunt.trapped()||hudCaptured())return false;
        m_6710_(target);aggro=target.m_20148_();float yaw=BarrothAttackPlan.facing(this,target,key);face(yaw);
        // Charge length is the distance over stride, e.g. 20 blocks at 0.5 per tick gives 40
        // ticks, clamped to 16..65.
        chargeTicks=(int)Mth.m_14008_(m_20182_().m_82546_(target.m_20182_()).m_165924_()/
                Math.max(.1,BarrothAssets.get("charge").clip().stridePerTick()),16,65);
        attackContact=false;exert(BarrothAssets.BEHAVIOR.get("attack_stamina").getAsFloat());boolean started=startAction(key);
        if(started){
            // Starting an attack inside a follow-up window uses it up and counts it.
            if(followUpPending()){followUps++;followUpTarget=null;}
            String family=BarrothAttackPlan.varietyFamily(key);
            moveSelector.commit(key,family);recentAttacks.addFirst(family);
            while(recentAttacks.size()>5)recentAttacks.removeLast();
            recentVariants.addFirst(BarrothAssets.get(key).source());
            while(recentVariants.size()>8)recentVariants.removeLast();
        }
        return started;
    }

    /**
     * Turns toward the target during wind-ups, and never while mounted (state 2).
     */
    private void aimDuringWindup(float age){
        LivingEntity target=m_5448_();if(target==null||!validTarget(target)||rideState()==2)return;
        String f=family();float limit=0;
        // Start clips that rotate more than 1 degree through their own root yaw are left
        // uncorrected.
        if(Set.of("head_start","charge_start").contains(f)&&
                Math.abs(BarrothAssets.get(action()).clip().rootYaw(BarrothAssets.get(action()).ticks()))>1)return;
        // Start families turn up to 7 degrees per tick; other attacks turn up to 3 during the
        // first min(6, 10% of clip) ticks, e.g. 4 ticks of a 40-tick clip.
        if(f.equals("charge_start")||f.equals("head_start")||f.equals("jump_attack_start"))limit=7;
        else if(attacking()&&age<Math.min(6,BarrothAssets.get(action()).ticks()*.1F))limit=3;
        if(limit>0){float yaw=Mth.m_14148_(f_20883_,BarrothAttackPlan.facing(this,target,action()),limit);f_20883_=yaw;m_146922_(yaw);m_5616_(yaw);}
    }

    /**
     * Combat head check with a 0.7-block floor.
     */
    public boolean headBlockedAt(Vec3 origin,float age){
        return headBlockedAbove(origin,age,.7);
    }

    /**
     * When grounded or in shallow water, boxes below 2.1 blocks are ignored, so walking up steps
     * does not count as head contact.
     */
    public boolean walkingHeadBlocked(Vec3 movement){
        double floor=m_20096_()||shallowWaterSteps()?2.1:.7;
        return headBlockedAbove(m_20182_().m_82549_(movement),actionAge(0),floor);
    }

    /**
     * Poses the head hurt shapes at the given origin and age and tests them against block
     * collision above the floor.
     */
    private boolean headBlockedAbove(Vec3 origin,float age,double floor){
        floor=MonsterEnvironment.bodyClearance(this,floor);
        CombatRigProfile p=combatRig();
        // Tongue bones are left out of the head test.
        List<String> ids=p.shapes().stream().filter(s->s.role()==CombatRigProfile.Role.HURT&&
                s.part().equals("head")&&!s.bone().contains("tongue")).map(CombatRigProfile.Shape::id).toList();
        List<CombatVolume> volumes=new CombatRigPose(origin,modelToEntity(0),
                poseAt(age).solve()).selected(p,ids,this::combatPartEnabled);
        for(CombatVolume volume:volumes){
            AABB box=volume.bounds();if(box.f_82292_<=origin.f_82480_+floor)continue;
            box=new AABB(box.f_82288_,Math.max(box.f_82289_,origin.f_82480_+floor),box.f_82290_,
                    box.f_82291_,box.f_82292_,box.f_82293_).m_82406_(.015);
            if(m_9236_().m_186434_(this,box).iterator().hasNext())return true;
        }
        return false;
    }

    /**
     * Applies attack root motion; returns false when movement ended the action this tick.
     */
    private boolean moveAttack(Vec3 travel,float age){
        travel = RideEnvironment.movement(this, travel);
        String f=family();
        // Charge and launch families sweep their head along the move in at least 4 steps of about
        // 0.2 blocks.
        boolean guard=Set.of("charge","charge_fast","charge_end",
                "ride_launch").contains(f);
        // A mounted launch first moves only the head-safe fraction; a wall then crashes the ride
        // if the controller agrees.
        if(f.equals("ride_launch")){
            float safe=RideCollision.headSafeFraction(this,travel);
            if(safe<1){m_6478_(MoverType.SELF,travel.m_82490_(safe));windows.stop();m_20256_(Vec3.f_82478_);
                if(ride.crashIntoWall())startAction("ride_crash");
                return false;
            }
        }
        if(guard){
            Vec3 origin=m_20182_();
            // On a blocked step the body moves to the last safe fraction, windows stop, wall
            // attacks are blocked for 100 ticks, and the age is pinned at that point.
            int steps=Math.max(4,(int)Math.ceil(travel.m_82553_()/.2));double safe=0;
            for(int i=1;i<=steps;i++){
                double t=i/(double)steps;float frame=Mth.m_14179_((float)t,previousAge,age);
                if(headBlockedAt(origin.m_82549_(travel.m_82490_(t)),frame)){
                    m_6478_(MoverType.SELF,travel.m_82490_(safe));windows.stop();
                    m_20256_(Vec3.f_82478_);wallAttackUntil=f_19797_+100;holdActionAge(Mth.m_14179_((float)safe,previousAge,age));
                    if(f.equals("ride_launch")&&!ride.crashIntoWall())return false;
                    startAction(f.equals("ride_launch")?"ride_crash":"wall_recoil");return false;
                }safe=t;
            }
        }
        // After an unguarded launch move, the horizontal-collision flag also ends the launch.
        m_6478_(MoverType.SELF,travel);
        if(f.equals("ride_launch")&&f_19862_){
            windows.stop();m_20256_(Vec3.f_82478_);
            if(ride.crashIntoWall())startAction("ride_crash");
            return false;
        }
        return true;
    }

    /**
     * Restarts the clock at the given age; calling it every tick keeps the age pinned.
     */
    private void holdActionAge(float age){f_19804_.m_135381_(AGE_BASE,age);f_19804_.m_135381_(START,m_9236_().m_46467_());}

    /**
     * While the head overlaps blocks, for up to 16 ticks, it steps 0.22*WORLD_RATIO backward,
     * trying straight back, then 35 degrees either side.
     */
    private float recoilStep(float age){
        if(recoilBlockedTicks<16&&headBlockedAt(m_20182_(),age)){
            recoilBlockedTicks++;
            for(float side:new float[]{0,35,-35}){
                Vec3 step=Vec3.m_82498_(0,f_20883_+180+side).m_82490_(.22*BarrothAssets.WORLD_RATIO);
                if(m_9236_().m_45756_(this, m_20191_().m_82383_(step))){m_6478_(MoverType.SELF,step);break;}
            }
            return age;
        }
        return age;
    }

    /**
     * Rates are clamped to 0.15..3 and changes under 0.05 are ignored; the clock is rebased so the
     * age stays continuous.
     */
    private void rate(float value){
        value=Mth.m_14036_(value,.15F,3F); if(Math.abs(value-f_19804_.m_135370_(RATE))<.05)return;
        float age=actionAge(0); f_19804_.m_135381_(AGE_BASE,age); f_19804_.m_135381_(START,m_9236_().m_46467_()); f_19804_.m_135381_(RATE,value);
        // A rate set at age 0 in the tick the action began also rescales the blend.
        if(age==0 && m_9236_().m_46467_()==f_19804_.m_135370_(TRANSITION_START))
            f_19804_.m_135381_(TRANSITION_LENGTH,blendLength(value));
    }
    /**
     * A quarter of the clip's playing time, clamped to 0.5..6.666667 ticks, e.g. 10 ticks at rate
     * 1 gives 2.5.
     */
    private float blendLength(float rate){
        return Math.max(.5F,Math.min(6.666667F,BarrothAssets.get(action()).ticks()
                /Math.max(.15F,rate)*.25F));
    }

    /**
     * Clients use the interpolated body yaw and the server uses the current yaw; the model is
     * raised by GROUND_OFFSET and scaled to blocks.
     */
    public Matrix4f modelToEntity(float partialTick){
        float yaw=m_9236_().f_46443_?Mth.m_14189_(partialTick,f_20884_,f_20883_):f_20883_;
        return new Matrix4f().translation(0,BarrothAssets.GROUND_OFFSET,0).rotateY((float)Math.toRadians(180-yaw)).scale(BarrothAssets.MODEL_TO_BLOCKS);
    }

    /**
     * Records the last sampled pose, which becomes the client's transition source on the next
     * generation.
     */
    public BarrothAssets.Frame pose(float partialTick){
        return lastLocalPose=poseAt(actionAge(partialTick));
    }

    /**
     * A new GENERATION on the client promotes the last drawn pose to transitionPose before the
     * base handler runs; any synced change empties the pose cache.
     */
    @Override public void m_7350_(EntityDataAccessor<?> accessor){
        if(accessor==GENERATION&&m_9236_().f_46443_)transitionPose=lastLocalPose;
        super.m_7350_(accessor);
        if(poseCache!=null)poseCache.clear();
    }

    /**
     * Samples a frame for any age of the current action, with blending and caching.
     */
    public BarrothAssets.Frame poseAt(float age){
        if(poseCacheTick!=m_9236_().m_46467_()||poseCacheGeneration!=generation()
                ||poseCacheHeld!=recovering()||poseCachePreview!=previewPaused()){
            poseCache.clear();poseCacheTick=m_9236_().m_46467_();poseCacheGeneration=generation();
            poseCacheHeld=recovering();poseCachePreview=previewPaused();
        }
        BarrothAssets.Frame cached=poseCache.get(age);if(cached!=null)return cached;
        // Turns sample the procedural turn frame, paused previews the raw clip, and everything
        // else the hold-aware oriented clip.
        BarrothAssets.Frame next = turning()
                ? BarrothTurns.frame(action(),f_19804_.m_135370_(TURN_ANGLE),age)
                : previewPaused() ? terrainFrame(action(),BarrothAssets.get(action()).clip().sample(age))
                : recoveryFrame(action(),age,recovering(),f_19804_.m_135370_(HOLD_AGE));
        // Elapsed blend time in ticks, shifted by how far the sampled age is from the current age
        // divided by rate, e.g. 2 ages ahead at rate 2 adds 1 tick.
        float elapsed=Math.max(0,m_9236_().m_46467_()-f_19804_.m_135370_(TRANSITION_START)+
                (age-actionAge(0))/Math.max(0.15F,f_19804_.m_135370_(RATE)));
        float duration=f_19804_.m_135370_(TRANSITION_LENGTH);
        // Smoothstep weighting: blend 0.25 gives 0.156 of the new frame's share, and 0.5 gives
        // 0.5.
        if(elapsed<duration&&generation()>0&&!previewPaused()){
            float blend=elapsed/duration,at=f_19804_.m_135370_(PREVIOUS_AGE);
            // The outgoing clip keeps advancing at its old rate during the blend and is mixed with
            // the captured interrupted pose, weighted by 1-blend.
            BarrothAssets.Frame old=outgoingFrame(at+elapsed*f_19804_.m_135370_(OLD_RATE));
            old.advanceTransition(transitionPose,outgoingFrame(at),1-blend);
            next.blend(old,blend*blend*(3-2*blend));
        }
        // Removes the first-inserted key once 16 are held.
        if(poseCache.size()>=16)poseCache.remove(poseCache.keySet().iterator().next());
        poseCache.put(age,next);
        return next;
    }

    /**
     * Rebuilds the previous action's frame, as a turn or as held or not as recorded at the switch.
     */
    private BarrothAssets.Frame outgoingFrame(float at){
        String previous=f_19804_.m_135370_(PREVIOUS);
        return BarrothTurns.active(previous)?BarrothTurns.frame(previous,
                f_19804_.m_135370_(PREVIOUS_TURN_ANGLE),at):recoveryFrame(previous,at,
                f_19804_.m_135370_(PREVIOUS_HOLD),f_19804_.m_135370_(PREVIOUS_HOLD_AGE));
    }
    /**
     * A held action samples its frozen hold age, using the clip's held orientation.
     */
    private BarrothAssets.Frame recoveryFrame(String key,float age,boolean held,float holdAt){
        if(!held)return terrainFrame(key,BarrothAssets.get(key).clip().oriented(age,false));
        return terrainFrame(key,BarrothAssets.get(key).clip().oriented(holdAt,true));
    }
    /**
     * The jump and down_right keys play their clips mirrored.
     */
    private static BarrothAssets.Frame terrainFrame(String key,BarrothAssets.Frame frame){
        return Set.of("jump_start","jump_rise","jump_air","jump_land",
                "down_right_start","down_right","down_right_end").contains(key)?frame.mirrored():frame;
    }

    /**
     * Bone position in world space, interpolated on the client.
     */
    public Vec3 bonePoint(String bone,float partialTick){
        Vector3f point=pose(partialTick).solve().position(bone);
        modelToEntity(partialTick).transformPosition(point);
        return (m_9236_().f_46443_ ? m_20318_(partialTick):m_20182_()).m_82520_(point.x,point.y,point.z);
    }

    /**
     * Walks up the parent chain; any bone under tail_5 is hidden after the tail is cut.
     */
    public boolean renderBone(int bone){
        if(!tailCut())return true;
        for(int i=bone;i>=0;i=BarrothAssets.SKELETON.bone(i).parent())
            if(BarrothAssets.SKELETON.bone(i).name().equals("tail_5"))return false;
        return true;
    }

    public boolean tailCut(){return(f_19804_.m_135370_(BROKEN)&64)!=0;}

    public int mudMask(){return f_19804_.m_135370_(MUD);}

    public void clearMud(){f_19804_.m_135381_(MUD,0);Arrays.fill(mudDamage,0F);}

    public boolean muddy(int part){return(mudMask()&(1<<part))!=0;}

    @Override public ResourceLocation combatRigId(){
        return new ResourceLocation("mhr","barroth");
    }
    @Override public CombatRigPose combatRigPose(float partialTick){
        return new CombatRigPose(m_9236_().f_46443_?m_20318_(partialTick):m_20182_(),
                modelToEntity(partialTick),pose(partialTick).solve());
    }
    @Override public String combatAction(){return action();}
    @Override public float combatActionAge(float partialTick){return actionAge(partialTick);}

    @Override public boolean isMultipartEntity(){return true;}
    @Override public PartEntity<?>[] getParts(){return parts;}
    /**
     * Keeps the part entity ids right after the body id whenever the body id changes.
     */
    @Override public void m_20234_(int id){
        super.m_20234_(id);
        if(parts!=null)for(int i=0;i<parts.length;i++)parts[i].m_20234_(id+i+1);
    }
    @Override public boolean m_6087_(){return false;}
    @Override public double hurtPadding(){return.2;}
    /**
     * Hurt volumes padded by hurtPadding (0.2) for hit detection; precisePoseVolumes is the
     * unpadded set.
     */
    @Override public List<CombatVolume> poseVolumes(float partialTick){
        return precisePoseVolumes(partialTick).stream()
                .map(volume->volume.expanded(hurtPadding())).toList();
    }
    @Override public List<CombatVolume> precisePoseVolumes(float partialTick){
        CombatRigProfile p=combatRig();
        List<String> ids=p.shapes().stream()
                .filter(s->s.role()==CombatRigProfile.Role.HURT&&shapeEnabled(s))
                .map(CombatRigProfile.Shape::id).toList();
        return combatRigPose(partialTick).selected(p,ids,this::combatPartEnabled);
    }

    /**
     * Generic damage counts only when CombatRigContacts maps it to a part and a point on the rig.
     */
    @Override public boolean m_6469_(DamageSource source,float amount){
        if (m_9236_().f_46443_ || !m_6084_())return false;
        Optional<CombatRigContacts.Hit> contact=CombatRigContacts.incoming(
                this,this,source,0);
        return contact.isPresent()&&hurtContact(source,amount,contact.get().part(),contact.get().point());
    }

    /**
     * Applies damage to one rig part and updates the mud, break, stagger and ride-meter
     * accumulators.
     */
    @Override public boolean hurtContact(
            DamageSource source,float amount,int part,Vec3 point){
        if(m_9236_().f_46443_||!m_6084_()||hudCaptured()||part<0||part>=7||!Float.isFinite(amount)||amount<=0) return false;
        // While ride-ready, a direct player hit that ride.interact accepts becomes a mount instead
        // of damage.
        if(rideState()==1&&source.m_7639_() instanceof ServerPlayer player
                &&source.m_7640_()==player&&ride.interact(player))return false;
        MonsterHitzones.Kind kind=MonsterHitzones.kind(source);
        int hitPhase=hitzonePhase(part);
        // The hitzone value for part, phase and damage kind scales the damage as a percentage,
        // e.g. 50 damage on a 40 zone gives 20.
        float meat=Blights.physicalMeat(this,MonsterHitzones.value("barroth",part,hitPhase,kind),kind);
        // Sharpness can reject the contact outright.
        if(!SharpnessCombat.contact(this,source,meat))return false;
        if(source.m_7639_() instanceof ServerPlayer participant)
            hunt.participate(participant);
        // The superclass damage runs inside AttackContext.resolve, which reports health lost plus
        // part and sever values.
        AttackContext.Result settlement=AttackContext.resolve(this,"barroth",part,hitPhase,
                ()->super.m_6469_(source,amount*meat/100));
        boolean accepted=settlement.accepted();
        if(accepted){
            float lost=settlement.health();
            boolean wasMuddy=muddy(part);
            if(source.m_7639_() instanceof Player player){participants.add(player.m_20148_());if(player instanceof ServerPlayer serverPlayer)hunt.participate(serverPlayer);}
            if(source.m_7639_() instanceof LivingEntity attacker&&validTarget(attacker))m_6710_(attacker);
            // Mud absorbs lost health; reaching capacity strips that part's mud bit and resets its
            // counter.
            if(wasMuddy&&PartDamageSources.allows(this,source)){
                mudDamage[part]+=lost;float capacity=BarrothAssets.TUNING.getAsJsonArray("mud_capacity_by_part").get(part).getAsFloat();
                if(mudDamage[part]>=capacity){f_19804_.m_135381_(MUD,mudMask()&~(1<<part));mudDamage[part]=0;}
            }
            // Tail breaks need a sever value on a mud-free tail and collect sever; the head
            // collects only blunt damage; other parts collect any part value.
            boolean eligibleBreak=part==6?(!wasMuddy&&settlement.sever()>0):(part!=1||kind==MonsterHitzones.Kind.BLUNT);
            if(eligibleBreak&&!broken(part))partDamage[part]+=part==6?settlement.sever():settlement.part();
            float breakThreshold=BarrothAssets.PARTS.getAsJsonArray("break_threshold").get(part).getAsFloat();
            // A threshold of 0 or less makes the part unbreakable.
            boolean newBreak=breakThreshold>0&&!broken(part)&&partDamage[part]>=breakThreshold;
            if(newBreak){
                f_19804_.m_135381_(BROKEN,f_19804_.m_135370_(BROKEN)|(1<<part));
                // Notifies participants with the display name at this part's index and whether it
                // was the tail.
                PartBreakNotifications.send(this,new String[]{"躯干","头壳","左前肢","右前肢",
                    "左后肢","右后肢","尾巴"}[part],part==6,participants::contains);
                // Cutting the tail also drops its mud bit.
                if(part==6)f_19804_.m_135381_(MUD,mudMask()&~64);
            }
            // Stagger buildup is skipped while an ailment, trap, ride, knockdown protection or
            // stagger grace applies, and for mounted attacks.
            if(m_6084_()&&!ailmentOwned&&!hunt.trapped()&&rideState()==0&&!MonsterKnockdown.protectedFromBuildup(this)&&staggerGrace<=0&&!RideRules.mountedAttack(source)){
                staggerDamage[part]+=settlement.part();
                if(staggerDamage[part]>=BarrothAssets.PARTS.getAsJsonArray("stagger_threshold")
                        .get(part).getAsFloat()||newBreak){
                    staggerDamage[part]=0;staggerGrace=60;
                    // New leg breaks knock down, a tail break plays tail_break, otherwise
                    // hunterStagger may take over, else head_break or flinch.
                    if(newBreak&&(part==4||part==5))beginPartKnockdown(part);
                    else if(newBreak&&part==6)startAction("tail_break");
                    else if(!MonsterKnockdown.hunterStagger(this,part,part==4||part==5))
                        startAction(newBreak&&part==1?"head_break":"flinch");
                }
            }
            if(m_6084_())hunt.damaged(lost);
            // Damage from non-player living attackers fills the ride meter.
            if(m_6084_()&&!hunt.trapped()&&!hudCaptured()&&rideState()==0&&rideCooldown<=0&&source.m_7639_() instanceof LivingEntity attacker&&
                    attacker!=this&&!(attacker instanceof Player)&&lost>0&&!RideRules.suppressesReadyBuildup(source))
                rideMeter(lost);
        }return accepted;
    }

    /**
     * Other Barroth are never targets.
     */
    private boolean validTarget(LivingEntity e){return MonsterDecisionRuntime.targetable(this,e)&&!(e instanceof BarrothEntity);}

    /**
     * Sweeps the active hit windows from last tick's origin and yaw to the current ones.
     */
    private void advanceContact(float age){
        Vec3 from=previousOrigin==null?m_20182_():previousOrigin;float oldAge=previousAge,oldYaw=previousYaw;Vec3 end=m_20182_();
        // A jump of more than 16 blocks (256 squared) since the last sweep stops the windows.
        if(from.m_82557_(end)>256)windows.stop();
        windows.advance(this,combatRig(),generation(),action(),age,(w,t)->{
            // Window time t is mapped to a fraction of this tick's motion, e.g. ages 10 to 12 with
            // t 11 gives 0.5.
            float alpha=age>oldAge?Mth.m_14036_((t-oldAge)/(age-oldAge),0,1):1;
            Matrix4f transform=new Matrix4f().translation(0,BarrothAssets.GROUND_OFFSET,0)
                    .rotateY((float)Math.toRadians(180-Mth.m_14189_(alpha,oldYaw,f_20883_)))
                    .scale(BarrothAssets.MODEL_TO_BLOCKS);
            return new CombatRigPose(from.m_165921_(end,alpha),transform,poseAt(t).solve())
                .selected(combatRig(),enabledShapes(w.shapes()),this::combatPartEnabled);
        },this::validTarget,(w,victim,contact)->{
            // A broken head cuts head-slam and charge damage to 70%.
            boolean hit=contact.hurt(victim,m_269291_().m_269333_(this),
                w.damage()*(broken(1)&&Set.of("head_slam","charge",
                "charge_fast","charge_end").contains(family())?
                0.7F:1F));
            // Hits record contact, apply knockback or launch, feed the launch transfer, and while
            // mounted add 20 to the gauge, capped at 100.
            if(hit){actionContact=true;if(victim==m_5448_()){actionContactTarget=victim.m_20148_();attackContact=true;}applyImpact(victim,w.action(),w.knockback());if(family().equals("ride_launch")){rideLaunchContact=true;ride.noteLaunchContact(victim);}
                if(rideState()==2)f_19804_.m_135381_(RIDE_GAUGE,Math.min(100,rideGauge()+20));}
            return hit;
        });previousAge=age;
        previousOrigin=m_20182_();previousYaw=f_20883_;
    }

    /**
     * Heavy families launch the victim; others use ordinary knockback pushed away from the
     * monster.
     */
    public void applyImpact(LivingEntity victim,String action,float ordinaryKnockback){
        String family = BarrothAssets.family(action);
        if(!Set.of("charge","charge_fast","charge_end",
                "side_tackle","head_slam","jump_attack_land","ride_launch")
                .contains(family)){
            victim.m_147240_(ordinaryKnockback,m_20185_()-victim.m_20185_(),m_20189_()-victim.m_20189_());
            return;
        }
        // If the launch effect took hold, the victim's ground flag is cleared and its motion flags
        // are set.
        HitReaction.LAUNCH.apply(victim, victim.m_20182_(),this);
        if(victim.m_21023_(Mhr.LAUNCHED.get())){
            victim.m_6853_(false);victim.f_19812_=true;victim.f_19864_=true;
            // Opens the follow-up window only when unridden, on the current target and after the
            // cooldown.
            if(rideState()==0&&victim==m_5448_()&&f_19797_>=followUpCooldown){
                followUpTarget=victim.m_20148_();followUpUntil=f_19797_+220;
                followUpCooldown=f_19797_+300;
            }
        }
    }

    /**
     * Terrain prep, the vanilla tick, knockdown and part placement run first; ride collision
     * correction runs after them.
     */
    @Override public void m_8119_(){
        tickNativeRidingPose();
        RideCollision.afterNativeTick(this);
    }

    /**
     * Prepares terrain movement, runs the superclass tick, then updates sounds and part boxes.
     */
    private void tickNativeRidingPose() {
        MonsterTerrainNavigation.beforeTick(this);
        super.m_8119_();
        if(!m_9236_().f_46443_&&!previewPaused())MonsterKnockdown.afterNativeTick(this);
        // Sound cues fire for ages between soundAge and the current age, on the server only and
        // not while paused.
        if(parts==null)return;if(!m_9236_().f_46443_&&!previewPaused()){BarrothSounds.tick(this,soundAge,actionAge(0));soundAge=actionAge(0);}
        // Clients place parts at partial tick 1.
        List<CombatVolume> volumes = poseVolumes(m_9236_().f_46443_ ? 1 : 0);
        for(CombatRigPart<?> part:parts){
            // Each part entity takes the bounds of its padded volumes, or an empty box at the body
            // position when it has none.
            part.place(ConfiguredCombatBody.bounds(volumes.stream().filter(v->v.part()==part.part).toList(),
                new AABB(m_20182_(),m_20182_())));
        }
        // The ride cooldown and the ride controller tick on the server.
        if(!m_9236_().f_46443_){if(rideCooldown>0)rideCooldown--;ride.tick();}
    }

    /**
     * Server AI step; each branch below owns the tick and returns, so their order sets priority.
     */
    @Override public void m_8107_(){super.m_8107_();
        if (m_9236_().f_46443_ || !m_6084_())return;
        // Targets that became invalid are dropped, together with roar memory and any queued
        // attack.
        if(m_5448_()!=null&&!validTarget(m_5448_())){
            m_6710_(null);aggro=null;queuedAttack=null;f_21344_.m_26573_();
        }
        // A paused preview freezes everything, including the cooldown counters, which tick only
        // after this check.
        if(previewPaused()){f_21344_.m_26573_();m_20256_(Vec3.f_82478_);return;}if(cooldown>0)cooldown--;if(mudCooldown>0)mudCooldown--;if(staggerGrace>0)staggerGrace--;if(turnRetryDelay>0)turnRetryDelay--;if(backstepCooldown>0)backstepCooldown--;float age=actionAge(0),oldAge=previousAge;BarrothAssets.Action clip=BarrothAssets.get(action());
        // The hunt logic may consume the tick, and an owned ailment leaves it to the status
        // engine.
        if(hunt.tick()) return;
        if(ailmentOwned)return;
        if(HunterToolEffects.activeKind(this)==HunterTools.Kind.FLASH){
            f_21344_.m_26573_();m_6710_(null);windows.stop();
            if(!flashOwned||age>=clip.ticks()){flashOwned=true;startAction("flash");}
            return;
        }if(flashOwned){flashOwned=false;startAction("idle");return;}
        // A recovery hold stands still until recoveryTicks runs out, then picks the next move.
        if(recovering()){f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);if(--recoveryTicks<=0)continueCombat();return;}
        // Unridden locomotion may hand the tick to water escape.
        if(locomotion()&&rideState()==0&&terrain.escapeWater())return;
        if(leapActive){tickLeap();return;}
        if(MonsterTerrainNavigation.active(this))return;
        // Knockdown clips run on downTimer and advanceRecovery only.
        if(nativeKnockdownPose()){
            if((action().equals("down")||action().equals("down_right"))&&downTimer>0)downTimer--;
            advanceRecovery(age);return;
        }
        // Turns and backsteps run their own motion code.
        if(turning()){tickTurn(age);return;}
        if(action().equals("backstep")){tickBackstep(age);return;}
        // Ride-ready moves from its start clip into the ready loop and does nothing else.
        if(rideState()==1){if(action().equals("ride_ready_start")&&age>=clip.ticks())startAction("ride_ready");return;}
        // Mounted locomotion, mounting, traversal and evasion are driven by the ride controller.
        if(rideState()==2&&(action().equals("ride_mount")||locomotion()||ride.traversing()||ride.evading()))return;
        // Locomotion picks idle, walk or run from measured speed and matches the clip rate to it.
        if(locomotion()){if(scriptedDemo)return;if(rideState()!=0)return;
            // Goes looking for mud when some coat is missing, no target is held and the mud
            // cooldown has expired.
            if(mudMask()!=127&&mudCooldown<=0&&m_5448_()==null&&seekMud())return;
            // Horizontal speed since the previous tick's x and z.
            double speed=m_20182_().m_82546_(new Vec3(f_19854_,m_20186_(),f_19856_)).m_165924_();
            boolean pursuing=validTarget(m_5448_());
            // At or below 0.025 blocks per tick counts as idle; a valid target means run, anything
            // else walk, with tired_ variants while fatigued.
            String next=speed<=.025?"idle":pursuing?"run":"walk";
            if(fatigued())next="tired_"+next;
            if(next.equals("idle")&&!pursuing&&f_21344_.m_26571_()){
                // An idle clip that has played twice swaps between idle and idle_alt.
                if((action().equals("idle")||action().equals("idle_alt"))&&age>=clip.ticks()*2){
                    startAction(action().equals("idle")?"idle_alt":"idle");return;
                }
                if(action().equals("idle_alt"))next="idle_alt";
            }
            if(!next.equals(action()))startAction(next);
            // Clip rate follows speed over stride, e.g. 0.3 at stride 0.2 plays at 1.5; pursuit
            // running spends stamina.
            if(!next.endsWith("idle")){float stride=BarrothAssets.get(action()).clip().stridePerTick();if(stride>.001)rate((float)(speed/stride));
                if(pursuing&&speed>.1)exert(BarrothAssets.BEHAVIOR.get("run_stamina_per_tick").getAsFloat());}
            return;
        }
        // Non-locomotion actions steer during wind-up and then take root yaw from the clip.
        f_21344_.m_26573_();aimDuringWindup(age);
        // Applies only this tick's root yaw change, e.g. root yaw going from 10 to 15 turns the
        // body by -5 degrees.
        float rootBase=f_20883_+clip.clip().rootYaw(previousAge);face(rootBase-clip.clip().rootYaw(age));
        // Limp root motion is skipped on any tick where the head would hit blocks.
        if(action().equals("limp")){Vector3f limpDelta=clip.clip().rootDelta(previousAge,age);modelToEntity(0).transformDirection(limpDelta);Vec3 limpTravel=new Vec3(limpDelta.x,0,limpDelta.z);if(!headBlockedAt(m_20182_().m_82549_(limpTravel),age))m_6478_(MoverType.SELF,limpTravel);}
        // Attack travel is rotated by the yaw before this tick's root turn; moveAttack may end the
        // action, and a launch contact hands off to the ride controller.
        if(attacking()){Vector3f clipDelta=clip.clip().rootDelta(previousAge,age);new Matrix4f().rotateY((float)Math.toRadians(180-rootBase))
                .scale(BarrothAssets.MODEL_TO_BLOCKS).transformDirection(clipDelta);Vec3 travel=new Vec3(clipDelta.x,0,clipDelta.z);if(!moveAttack(travel,age))return;advanceContact(age);if(rideLaunchContact&&family().equals("ride_launch")){ride.finishLaunchContact();return;}}
        else if(family().equals("ride_crash")){Vector3f root=clip.clip().rootDelta(previousAge,age);new Matrix4f().rotateY((float)Math.toRadians(180-rootBase))
                .scale(BarrothAssets.MODEL_TO_BLOCKS).transformDirection(root);Vec3 step=RideEnvironment.movement(this,
                new Vec3(root.x,0,root.z));m_6478_(MoverType.SELF,step.m_82490_(RideCollision.headSafeFraction(this,step)));RideCollision.retractHead(this,Vec3.m_82498_(0,rootBase).m_82490_(-1));}
        else if (family().equals("wall_recoil"))age=recoilStep(age);
        // Roaring stuns valid targets within 10 blocks for 20 ticks as age passes 25.
        if(action().equals("roar")&&oldAge<25&&age>=25){for(LivingEntity target:m_9236_().m_6443_(LivingEntity.class,m_20191_().m_82400_(10),this::validTarget))
            target.m_7292_(new MobEffectInstance(Mhr.ROAR_STUN.get(),20,0));}
        // A volley leaves each time the integer age crosses a multiple of 14, e.g. 13.6 to 14.2,
        // for up to 5 volleys.
        if(family().equals("mud_throw")&&mudMask()!=0&&(int)age/14>(int)oldAge/14&&mudVolleys<5){
            mudVolleys++;throwMud();if(mudVolleys==5){startAction("mud_throw_end");return;}
        }if(family().equals("head_slam")||family().equals("side_tackle")){
            BarrothAttackPlan.Reach r=BarrothAttackPlan.reach(action());
            if(r!=null&&oldAge<r.tick()&&age>=r.tick()&&(family().equals("head_slam")?muddy(1):
                    (muddy(2)||muddy(3))))throwMud();
        }
        // Mud rolls move with root motion unless the head is blocked.
        if(action().startsWith("mud_roll")){
            Vector3f rollDelta=clip.clip().rootDelta(previousAge,age);new Matrix4f().rotateY((float)Math.toRadians(180-rootBase))
                    .scale(BarrothAssets.MODEL_TO_BLOCKS).transformDirection(rollDelta);Vec3 travel=new Vec3(rollDelta.x,0,rollDelta.z);
            if(!headBlockedAt(m_20182_().m_82549_(travel),age))m_6478_(MoverType.SELF,travel);
            if(action().equals("mud_roll")){
                // The roll loop continues while under 100 ticks and still near mud; returning
                // early keeps finishAction from running.
                mudChannel++;if(mudChannel<100&&nearMud()){previousAge=age;return;}
                // All seven parts are recoated only if mud is still in range, then the roll ends
                // with a 400-tick mud cooldown.
                if(nearMud()){f_19804_.m_135381_(MUD,127);Arrays.fill(mudDamage,0F);}
                startAction("mud_roll_end");mudCooldown=400;return;
            }
        }
        // previousAge must be stored before finishAction, which may start a new action that resets
        // it.
        previousAge=age;if(age>=clip.ticks())finishAction();}

    /**
     * Chooses what follows a finished clip: a chained clip, a combo, a recovery hold or idle.
     */
    private void finishAction(){
        boolean wasDemo=scriptedDemo;
        // Mounted actions may be handled by the ride controller instead.
        if(rideState()==2&&ride.completedAction())return;
        if(family().equals("ride_launch")){
            if(!RideTransfer.afterContacts(this))finishRide(false);
            return;
        }
        // Multi-part attacks and loops step to their next clip; unlisted families fall back to
        // ride_idle when mounted or idle otherwise.
        String next=family().equals("charge_start")?"charge"
                : family().equals("charge_fast")?"charge_end"
                : family().equals("charge")?"charge_end"
                : family().equals("head_start")?"head_slam"
                : (family().equals("mud_throw_start") ? (mudMask()==0?"mud_throw_end":"mud_throw")
                : family().equals("mud_throw") ? "mud_throw_end"
                : family().equals("mud_roll_start") ? "mud_roll"
                : family().equals("mud_roll") ? "mud_roll_end"
                : family().equals("no_mud_start") ? "em044_00_07107"
                : family().equals("jump_attack_start") ? "jump_attack_rise"
                : family().equals("jump_attack_rise") ? "jump_attack_air"
                : family().equals("jump_attack_air") ? "jump_attack_land"
                : family().equals("ride_launch") ? "ride_crash"
                : family().equals("sleep_start") ? "sleep"
                : family().equals("sleep") ? "wake"
                : family().equals("paralyze_start") ? "paralyze"
                : family().equals("paralyze") ? "down_end"
                : family().equals("rest_start") ? "rest_loop"
                : family().equals("rest_loop") ? "rest_end"
                : family().equals("jump_start") ? "jump_rise"
                : family().equals("jump_rise") ? "jump_air"
                : family().equals("jump_air") ? "jump_land"
                : rideState()==2?"ride_idle":"idle");
        // A demo ends when its chain reaches idle, and the saved NoAI flag comes back.
        if(scriptedDemo&&next.equals("idle")){scriptedDemo=false;m_21557_(savedNoAI);}
        // Finishing the crash clip ends the ride as a success.
        if(action().equals("ride_crash")){finishRide();return;}
        String completed=family();
        // After an attack with AI enabled, a derivative may chain at once through a one-tick hold.
        if(next.equals("idle")&&!wasDemo&&!m_21525_()&&validTarget(m_5448_())
                &&attacking()){
            String derivative=naturalDerivative(completed);
            if(derivative!=null){comboDepth++;comboTarget=m_5448_().m_20148_();
                queuedAttack=derivative;holdRecovery(1);return;
            }comboDepth=0;comboTarget=null;
        }
        // With a target, idle is replaced by a recovery hold sized by post_action_ticks for the
        // family.
        if(next.equals("idle")&&!wasDemo&&validTarget(m_5448_())){
            JsonObject timing=BarrothAssets.BEHAVIOR.getAsJsonObject("post_action_ticks");
            // Missing with a heavy finisher adds 8 ticks, and fatigue adds 8 more, e.g. an entry
            // of 20 gives 36 with both.
            int missDelay=!attackContact&&Set.of("charge_end","head_slam",
                    "tail_sweep","side_tackle","jump_attack_land").contains(completed)
                    ? 8 : 0;
            holdRecovery(timing.get(timing.has(completed) ? completed : "default").getAsInt()
                    +missDelay+(fatigued() ? 8 : 0));
            return;
        }
        // The leap starts after startAction, because startAction cancels an active leap.
        startAction(next);
        if(next.equals("jump_attack_rise"))launchLeap(true);
        else if(next.equals("jump_rise"))launchLeap(false);
        // An idle finish without a target still sets the decision cooldown from the same table.
        if(next.equals("idle")){JsonObject timing=BarrothAssets.BEHAVIOR.getAsJsonObject("post_action_ticks");
            cooldown=timing.get(timing.has(completed)?completed:"default").getAsInt();
            if(fatigued())cooldown+=8;}
    }

    /**
     * Picks a chained follow-up attack, or null when the combo cap, fatigue or a target change
     * forbids it.
     */
    private String naturalDerivative(String completed){
        if(fatigued()||comboDepth>=(enraged()?2:1)||(comboTarget!=null&&!comboTarget.equals(
                m_5448_().m_20148_())))return null;
        LivingEntity victim=m_5448_();
        // Close contact means the current target was hit this action, is not launched and is
        // within 6 blocks horizontally.
        boolean contact=actionContact&&victim.m_20148_().equals(actionContactTarget)
            &&!victim.m_21023_(Mhr.LAUNCHED.get())
            &&m_20182_().m_82546_(victim.m_20182_()).m_165924_()<6;
        // side_bite always offers its follow-ups; close contact after the listed families offers a
        // tackle 40% of the time.
        List<String> choices=completed.equals("side_bite")
            ? List.of("head_start","em044_00_07041",
                "em044_00_07043","em044_00_07044")
            : contact&&Set.of("bite","tail_sweep","tail_short",
                "side_tackle").contains(completed)
              &&m_217043_().m_188503_(100)<40
              ? List.of("side_tackle","em044_00_07069")
              : List.of();
        // Candidates must use a different clip source, be ready and lie within 100 degrees of
        // facing; the highest preference wins.
        return choices.stream().filter(k->!BarrothAssets.get(k).source()
                .equals(BarrothAssets.get(action()).source()))
                .filter(k->BarrothAttackPlan.ready(this,m_5448_(),k))
                .filter(k->Math.abs(Mth.m_14177_(BarrothAttackPlan.facing(this,m_5448_(),k)
                        -f_20883_))<=100)
                .max(Comparator.comparingDouble(
                        k->BarrothAttackPlan.preference(this,m_5448_(),k))).orElse(null);
    }

    /**
     * Freezes the pose at the current age, capped at clip length, for at least one tick; aiStep
     * counts it down and then calls continueCombat.
     */
    private void holdRecovery(int ticks){
        f_21344_.m_26573_();m_7910_(0);m_21564_(0);m_21570_(0);windows.stop();
        float at=Math.min(actionAge(0),BarrothAssets.get(action()).ticks());
        holdActionAge(at);f_19804_.m_135381_(HOLD_AGE,at);f_19804_.m_135381_(RATE,1F);
        f_19804_.m_135381_(HOLD,true);recoveryTicks=Math.max(1,ticks);
    }

    /**
     * Chooses the next combat action, in priority order: queued attack, close defense, mud roll,
     * follow-up pursuit, planner choice.
     */
    private boolean chooseCombatAction() {
        LivingEntity target = m_5448_();
        if (!validTarget(target)) return false;
        // A new target resets the combo and drops the queued attack.
        if (comboTarget != null && !comboTarget.equals(target.m_20148_())) {
            comboDepth = 0; comboTarget = null; queuedAttack = null;
        }
        boolean underBody = terrain.underBody(target);
        String key = queuedAttack;
        // With the target under the body and no close-defense move, a backstep is tried.
        if (key == null && underBody) {
            key = BarrothAttackPlan.closeDefense(this, target);
            if (key == null && beginBackstep()) {
                queuedAttack = null; return true;
            }
        }
        // Rolls for mud when at most 2 parts are still coated, mud is near and the target is
        // beyond 10 blocks.
        if (key == null && !followUpPending()&&mudCooldown<=0&&Integer.bitCount(mudMask())<=2
                &&nearMud()&&m_20280_(target)>100&&beginMudRoll())return true;
        // Follow-up pursuit waits until the launched target is grounded or falling.
        if(key==null&&followUpPending()&&(target.m_20096_()||target.m_20184_().f_82480_<=0))
            key=BarrothAttackPlan.pursuit(this,target);
        // A queued or pursuit key that is not ready falls back to the planner.
        if (key == null || !BarrothAttackPlan.ready(this, target, key))
            key = BarrothAttackPlan.choose(this, target);
        // Attacks need line of sight; beyond 18 degrees off, the attack is queued and a turn
        // starts first.
        if (key != null && m_21574_().m_148306_(target)) {
            float yaw = BarrothAttackPlan.facing(this, target, key);
            if (Math.abs(Mth.m_14177_(yaw - f_20883_)) > 18) {
                queuedAttack = key; return beginTurn(yaw);
            }
            queuedAttack = null; return beginAttack(key, target);
        } else {
            queuedAttack = null;
            if (terrain.underBody(target) && beginBackstep()) return true;
            return false;
        }
    }

    /**
     * With no path to resume, continueCombat keeps the normal pursuit speed.
     */
    private void continueCombat(){continueCombat(null,0,null);}
    private void continueCombat(Path pending,double pendingSpeed,UUID pendingTarget){
        if(!m_6084_()||hudCaptured())return;
        if(!m_21525_()&&validTarget(m_5448_())&&chooseCombatAction())return;
        // With no attack chosen, the monster runs at the target, reusing the saved path speed if
        // the target is unchanged.
        if(!m_21525_()&&validTarget(m_5448_())){startAction(fatigued()?"tired_run":"run");cooldown=0;
            f_21344_.m_5624_(m_5448_(),pendingTarget!=null&&m_5448_().m_20148_().equals(pendingTarget)?pendingSpeed:
                    BarrothAssets.BEHAVIOR.get("pursuit_speed").getAsDouble());}else{queuedAttack=null;startAction(rideState()==2?"ride_idle":"idle");}
    }

    /**
     * Forces the walk gait at rate 0.8 while in locomotion.
     */
    void waterGait(){
        if(!locomotion())return;String next=fatigued()?"tired_walk":"walk";
        if(!action().equals(next))startAction(next);rate(.8F);
    }

    /**
     * Fires up to three mud projectiles from coated parts toward the target and spends that part's
     * mud.
     */
    private void throwMud(){
        if(!(m_9236_() instanceof ServerLevel level))return;
        String[] bones={"body","head_root","L_Arm_00","R_Arm_00","L_Leg_00","R_Leg_00","tail"};
        for(int i=0;i<3;i++){
            ArrayList<Integer> covered=new ArrayList<>();
            for(int part=0;part<7;part++)if(muddy(part)&&(part!=6||!tailCut()))covered.add(part);
            if(covered.isEmpty()||family().equals("head_slam")&&!muddy(1))break;
            // Head slams throw from the head; otherwise the source part rotates through the coated
            // ones by tick/14 plus the shot index.
            int part=family().equals("head_slam")?1:covered.get((f_19797_/14+i)%covered.size());
            BarrothMud mud=(BarrothMud)((EntityType)BarrothModule.MUD.get()).m_20615_(level);
            Vec3 origin=bonePoint(bones[part],0);mud.m_5602_(this);mud.m_146884_(origin);
            // With no target, the shots go 8 blocks out at 120-degree spacing around the body yaw.
            LivingEntity target=m_5448_();Vec3 direction=target!=null
                ?target.m_20191_().m_82399_().m_82546_(origin)
                : Vec3.m_82498_(0,f_20883_+i*120).m_82490_(8);
            // The three shots spread at -28, 0 and +28 degrees.
            direction=direction.m_82524_((float)Math.toRadians((i-1)*28));
            // Flight time is horizontal distance over 0.7, clamped to 6..22 ticks, e.g. 7 blocks
            // gives 10.
            double ticks=Mth.m_14008_(direction.m_165924_()/.7,6,22);
            // Velocity covers the offset in that time, with 0.015 per tick of flight added upward,
            // e.g. 0.15 for 10 ticks.
            mud.m_20334_(direction.f_82479_/ticks,direction.f_82480_/ticks+.015*ticks,direction.f_82481_/ticks);
            level.m_7967_(mud);
            float capacity=BarrothAssets.TUNING.getAsJsonArray("mud_capacity_by_part").get(part).getAsFloat();
            mudDamage[part]+=capacity*BarrothAssets.BEHAVIOR.get("mud_projectile_cost_fraction").getAsFloat();
            // During mud_throw the stripping waits for startAction.
            if(mudDamage[part]>=capacity&&!family().equals("mud_throw")){
                f_19804_.m_135381_(MUD,mudMask()&~(1<<part));mudDamage[part]=0;
            }
        }
    }

    /**
     * Scans a 7x4x7 box around the feet, from 3 below to foot level, for any of three block kinds.
     */
    public boolean nearMud(){for(BlockPos p:BlockPos.m_121940_(m_20183_().m_7918_(-3,-3,-3),
            m_20183_().m_7918_(3,0,3)))if(m_9236_().m_8055_(p).m_60713_(Blocks.f_220864_)||
            m_9236_().m_8055_(p).m_60713_(Blocks.f_220843_)||
            m_9236_().m_8055_(p).m_60713_(Blocks.f_220834_))return true;return false;}

    /**
     * Mud rolls need a decision-ready, unridden, untrapped, ailment-free state, missing coat,
     * nearby mud and no cooldown.
     */
    public boolean beginMudRoll(){
        if(!decisionReady() || rideState()!=0||hunt.trapped()||ailmentOwned||!nearMud()||mudMask()==127||mudCooldown>0)
            return false;
        mudChannel=0;f_21344_.m_26573_();queuedAttack=null;return startAction("mud_roll_start");
    }

    /**
     * Walks toward mud; it returns false so that locomotion still runs this tick.
     */
    private boolean seekMud(){
        if(nearMud())return beginMudRoll();
        // Rescans within 16 blocks horizontally and 3 below to 2 above when there is no goal, and
        // every 100 ticks.
        if(mudTarget==null||f_19797_%100==0){
            mudTarget=null;
            for(BlockPos p:BlockPos.m_121940_(m_20183_().m_7918_(-16,-3,-16),
                    m_20183_().m_7918_(16,2,16))){
                if(!m_9236_().m_8055_(p).m_60713_(Blocks.f_220864_))continue;
                Path path=f_21344_.m_7864_(p.m_7494_(),0);
                if(path!=null&&path.m_77403_()){mudTarget=p.m_7494_().m_7949_();break;}
            }
        }
        // With no reachable mud, the search rests for 100 ticks.
        if(mudTarget!=null)f_21344_.m_26519_(mudTarget.m_123341_()+.5,mudTarget.m_123342_(),mudTarget.m_123343_()+.5,.8);
        else mudCooldown=100;
        return false;
    }

    /**
     * Movement input is ignored during leaps, ride traversal, traps and capture.
     */
    @Override public void m_7023_(Vec3 input){
        if(leapActive){m_20256_(Vec3.f_82478_);f_19789_=0;return;}
        if(ride.traversing()||hunt.trapped()||hudCaptured()){m_20256_(Vec3.f_82478_);return;}
        // Mounted locomotion and evasion are moved by the ride controller.
        if(rideState()==2&&(locomotion()||ride.evading())){f_19789_=0;return;}
        if(!m_9236_().f_46443_&&rideState()==0&&locomotion()&&terrain.escapingWater()){
            m_6478_(MoverType.SELF,m_20184_());m_20256_(Vec3.f_82478_);return;
        }
        // A walking step of at least 0.15 blocks in the input direction is checked for head
        // collision before moving.
        if(!m_9236_().f_46443_&&locomotion()&&input.m_165925_()>1e-4&&!deepWater()){
            Vec3 step=input.m_82541_().m_82524_((float)Math.toRadians(-m_146908_()))
                    .m_82490_(Math.max(.15,m_6113_()*.55));
            if(walkingHeadBlocked(step)){m_20334_(0,m_20184_().f_82480_,0);super.m_7023_(Vec3.f_82478_);return;}
        }
        // Shallow water moves by hand with a 0.08 downward push, so the monster walks the bottom.
        if(!m_9236_().f_46443_&&shallowWaterSteps()){
            Vec3 step=locomotion()&&rideState()==0
                    ? input.m_82524_((float)Math.toRadians(-m_146908_())).m_82490_(m_6113_()*.55)
                    : Vec3.f_82478_;
            MonsterTerrainNavigation.travel(this,()->{
                m_6478_(MoverType.SELF,step.m_82520_(0,-.08,0));});
            m_20256_(Vec3.f_82478_);
            return;
        }
        MonsterTerrainNavigation.travel(this,()->super.m_7023_(input));
    }

    /**
     * Terrain moves need a collision-free, slightly shrunk hitbox and a clear head.
     */
    @Override public boolean terrainBodyClear(Vec3 offset){
        return m_9236_().m_45756_(this,m_20191_().m_82383_(offset).m_82406_(.02))
                &&!walkingHeadBlocked(offset);
    }
    /**
     * Landing distance is the farthest leading corner of the padded pose along the move plus 0.8,
     * clamped to 2..16, e.g. 3 gives 3.8.
     */
    @Override public double terrainLandingDistance(Vec3 movement){
        Vec3 direction=movement.m_82542_(1,0,1).m_82541_();double extent=m_20205_()*.5;
        for(CombatVolume volume:poseVolumes(0)){
            AABB b=volume.bounds();double x=direction.f_82479_>=0?b.f_82291_:b.f_82288_;
            double z=direction.f_82481_>=0?b.f_82293_:b.f_82290_;
            extent=Math.max(extent,(x-m_20185_())*direction.f_82479_+(z-m_20189_())*direction.f_82481_);
        }return Mth.m_14008_(extent+.8,2,16);
    }
    /**
     * Terrain traversal is allowed only when unridden and free, in locomotion or a plain jump
     * clip.
     */
    @Override public boolean canTraverseTerrain(){
        return!ailmentOwned&&!hunt.trapped()&&!hudCaptured()
                &&rideState()==0&&(locomotion()||terrainJumpPose());
    }
    @Override public boolean terrainJumpPose(){
        return action().startsWith("jump_")&&!action().startsWith("jump_attack");
    }
    /**
     * Traversal phases use the jump clip lengths, rounded up; other phases keep the fallback.
     */
    @Override public int terrainPhaseTicks(RideTraversal.Phase phase,
            boolean descending,int fallback){
        String key=switch(phase){
            case START->"jump_start";case AIR->"jump_rise";case LAND->"jump_land";
            default->null;
        };return key==null?fallback:(int)Math.ceil(BarrothAssets.get(key).ticks());
    }
    @Override public void terrainPose(RideTraversal.Phase phase){
        String key=switch(phase){
            case START->"jump_start";case AIR->"jump_rise";case LOOP->"jump_air";
            case LAND->"jump_land";
            default->rideState()==2?"ride_idle":"idle";
        };startAction(key);
    }

    /**
     * External knockdowns stop all movement and hold the down loop for 140 ticks.
     */
    @Override public void beginMonsterKnockdown(){
        if(!m_6084_()||hunt.trapped()||hudCaptured())return;
        MonsterTerrainNavigation.cancel(this);cancelMovement();downTimer=140;
        startAction("down_start");
    }
    @Override public boolean nativeKnockdownPose(){return action().startsWith("down");}
    @Override public boolean tickMonsterKnockdown(){return nativeKnockdownPose();}
    /**
     * A right-leg break (part 5) uses the mirrored down_right clips; the left leg uses down.
     */
    private void beginPartKnockdown(int part){
        if(!m_6084_()||ailmentOwned||hunt.trapped()||hudCaptured()||rideState()!=0)return;
        cancelMovement();downTimer=140;
        startAction(part==5?"down_right_start":"down_start");
    }
    /**
     * Steps start to loop, loop to end once downTimer reaches 0, and end back to idle.
     */
    private void advanceRecovery(float age){f_21344_.m_26573_();
        String key=action();boolean right=key.startsWith("down_right");
        if(key.endsWith("start")&&age>=BarrothAssets.get(key).ticks())startAction(right?"down_right":"down");
        else if((key.equals("down")||key.equals("down_right"))?downTimer<=0:false)
            startAction(right?"down_right_end":"down_end");
        else if(key.endsWith("end")&&age>=BarrothAssets.get(key).ticks())startAction("idle");
    }

    @Override public boolean receiveStatusDamage(DamageSource source,float amount){
        return m_6084_()&&!hudCaptured()&&super.m_6469_(source,amount);
    }
    @Override public boolean canStartAilment(){
        return m_6084_()&&!hudCaptured()&&m_20096_()&&rideState()==0&&!previewPaused();
    }
    /**
     * Sleep returns the start clip length as its duration; other ailments return 0.
     */
    @Override public int beginAilment(StatusType type){
        ailmentOwned=true;cancelMovement();startAction(hunt.ailmentKey(type,true));
        return type==StatusType.SLEEP?(int)Math.ceil(BarrothAssets.get(action()).ticks()):0;
    }
    @Override public void tickAilment(StatusType type,int age){
        f_21344_.m_26573_();
        if(actionAge(0)>=BarrothAssets.get(action()).ticks()&&action().endsWith("start"))
            startAction(hunt.ailmentKey(type,false));
    }
    /**
     * A trapped monster skips the recovery clip and returns to the trap.
     */
    @Override public int endAilment(StatusType type){
        if(hunt.trapped()){ailmentOwned=false;hunt.resumeAfterAilment();return 0;}
        startAction(type==StatusType.SLEEP?"wake":"down_end");
        return (int)Math.ceil(BarrothAssets.get(action()).ticks());
    }
    /**
     * Releases control to the AI; trapped monsters go back to the trap loop.
     */
    @Override public void finishAilment(){
        ailmentOwned=false;
        if(m_6084_()&&!hudCaptured()){
            if(hunt.trapped())hunt.resumeAfterAilment();else startAction("idle");
        }
    }
    /**
     * Restores an ailment from save: with time remaining it resumes the end clip, e.g. a 30-tick
     * end with 10 remaining starts at age 20.
     */
    @Override public void restoreAilment(StatusType type,int age,int remaining){
        beginAilment(type);
        if(remaining>0){
            int duration=endAilment(type);f_19804_.m_135381_(AGE_BASE,(float)Math.max(0,duration-remaining));
        }else{f_19804_.m_135381_(AGE_BASE,(float)age);tickAilment(type,age);}
    }

    /**
     * Ride accessors over synced data, which the ride controller drives.
     */
    public int rideState(){return f_19804_.m_135370_(RIDE);}public int rideTime(){return f_19804_.m_135370_(RIDE_TIME);}
    public int rideGauge(){return f_19804_.m_135370_(RIDE_GAUGE);}
    public int rideEvades(){return f_19804_.m_135370_(EVADES);}
    void rideEvades(int value){f_19804_.m_135381_(EVADES,value);}
    void consumeFinisher(){f_19804_.m_135381_(RIDE_GAUGE,0);}
    void rideGesture(int id,int length){
        f_19804_.m_135381_(GESTURE,id);f_19804_.m_135381_(GESTURE_LENGTH,length);
        f_19804_.m_135381_(GESTURE_START,m_9236_().m_46467_());
    }
    /**
     * Reports the gesture id only while it is still playing, otherwise 0.
     */
    public int rideGesture(){
        return gestureAge(0)<gestureLength()?f_19804_.m_135370_(GESTURE):0;
    }
    public float gestureAge(float partialTick){
        return m_9236_().m_46467_()-f_19804_.m_135370_(GESTURE_START)+partialTick;
    }
    public int gestureLength(){return f_19804_.m_135370_(GESTURE_LENGTH);}
    public float rideSteering(){return f_19804_.m_135370_(STEERING);}
    void rideSteering(float value){f_19804_.m_135381_(STEERING,value);}
    public Vec3 rideOrigin(){Vector3f p=f_19804_.m_135370_(RIDE_ORIGIN);return new Vec3(p.x,p.y,p.z);}
    void rideOrigin(Vec3 value){f_19804_.m_135381_(RIDE_ORIGIN,new Vector3f((float)value.f_82479_,(float)value.f_82480_,(float)value.f_82481_));}
    public int rideRecovery(){return f_19804_.m_135370_(RIDE_RECOVERY);}
    void rideRecovery(int ticks){f_19804_.m_135381_(RIDE_RECOVERY,Math.max(0,ticks));}
    void matchRideStride(double distance){float stride=BarrothAssets.get(action()).clip().stridePerTick();
        if(stride>.001)rate((float)(distance/stride));}
    /**
     * Damage is rounded up into the gauge, capped at 100; reaching 60 tries to ready a ride, e.g.
     * 55 plus 5.2 gives 61.
     */
    void rideMeter(float amount){f_19804_.m_135381_(RIDE_GAUGE,Math.min(100,rideGauge()+(int)Math.ceil(amount)));
        if(rideGauge()>=60)readyRide();}
    /**
     * Opens a 400-tick ride-ready state when unridden and free.
     */
    public boolean readyRide(){
        if(m_9236_().f_46443_||!m_6084_()||rideState()!=0||rideCooldown>0||ailmentOwned||hunt.trapped()||hudCaptured())return false;
        rideState(1,400);startAction("ride_ready_start");return true;
    }
    /**
     * Entering states 1 or 2 from another state empties the finisher gauge.
     */
    void rideState(int state,int time){
        if(state!=rideState()&&(state==1||state==2))consumeFinisher();
        f_19804_.m_135381_(RIDE,state);f_19804_.m_135381_(RIDE_TIME,time);
    }
    void rideTime(int time){f_19804_.m_135381_(RIDE_TIME,time);}
    public boolean rideCanEvade(){
        return rideState()==2&&!ride.mounting()&&!ride.finishing()&&!ride.traversing()&&
            (locomotion()||attacking()||action().equals("ride_crash"));
    }
    public void finishRide(){finishRide(true);}
    /**
     * Resets the ride and sets a 2400-tick ride cooldown; success knocks down for 140 ticks,
     * failure plays ride_failure.
     */
    public void finishRide(boolean successful){
        ride.reset();RideAttachments.dismount(this);
        f_19804_.m_135381_(RIDE,0);f_19804_.m_135381_(RIDE_TIME,0);f_19804_.m_135381_(RIDE_GAUGE,0);rideCooldown=2400;
        cancelMovement();
        if(m_6084_()){startAction(successful?"down_start":"ride_failure");downTimer=successful?140:0;}
    }
    @Override public RideController rideController(){return ride;}
    /**
     * Interaction may start or advance a ride.
     */
    @Override protected InteractionResult m_6071_(Player player,InteractionHand hand){
        if(player instanceof ServerPlayer serverPlayer
                &&ride.interact(serverPlayer))return InteractionResult.CONSUME;
        return super.m_6071_(player,hand);
    }
    /**
     * Riders follow the controller's seat position.
     */
    @Override protected void m_19956_(Entity passenger,Entity.MoveFunction move){
        Vec3 p=ride.riderPosition(1);move.m_20372_(passenger,p.f_82479_,p.f_82480_,p.f_82481_);
    }
    /**
     * No passenger controls movement directly.
     */
    @Override public LivingEntity m_6688_(){return null;}
    /**
     * Dying ends any ride as a failure, clears the target and plays death or pit_death with AI
     * off.
     */
    @Override public void m_6667_(DamageSource cause){
        if(!m_9236_().f_46443_){f_19804_.m_135381_(PREVIEW,false);finishRide(false);
            String terminal=hunt.pitfall()?"pit_death":"death";
            m_6710_(null);aggro=null;hunt.death();startAction(terminal);windows.stop();m_21557_(true);}
        super.m_6667_(cause);
    }
    /**
     * Instead of spawning orbs, stores the Forge-adjusted experience amount when these conditions
     * hold.
     */
    @Override protected void m_21226_(){
        if(m_9236_() instanceof ServerLevel
                &&!m_217046_()&&(m_6124_()||f_20889_>0&&m_6149_()&&
                m_9236_().m_46469_().m_46207_(GameRules.f_46135_)))
            pendingDeathExperience=ForgeEventFactory
                    .getExperienceDrop(this,f_20888_,m_213860_());
    }
    /**
     * Spawns the stored experience and clears it, so it drops at most once.
     */
    void dropTerminalExperience(){
        if(m_9236_() instanceof ServerLevel server&&
                (!m_217046_()&&m_9236_().m_46469_().m_46207_(GameRules.f_46135_)))
            ExperienceOrb.m_147082_(server,m_20182_(),pendingDeathExperience);
        pendingDeathExperience=0;
    }
    /**
     * The body stays until the death clip finishes, then the hunt drops loot and the entity is
     * removed.
     */
    @Override protected void m_6153_(){
        f_20919_++;
        if(!m_9236_().f_46443_&&actionAge(0)>=BarrothAssets.get(action()).ticks()){
            hunt.dropAfterDeath();
            m_146870_();
        }
    }
    /**
     * Part entities are removed along with the body.
     */
    @Override public void m_142687_(Entity.RemovalReason reason){windows.stop();super.m_142687_(reason);
        if(parts!=null)for(CombatRigPart<?> part:parts)part.m_142687_(reason);}

    @Override public Set<String> previewActions(){ return BarrothAssets.ACTIONS.keySet(); }
    @Override public boolean previewPaused(){ return f_19804_.m_135370_(PREVIEW); }
    /**
     * Freezes the monster on one action at one age; invalid input throws.
     */
    @Override public void previewAt(String key,float age){
        if(m_9236_().f_46443_||!m_6084_()||!previewActions().contains(key)||!Float.isFinite(age)
                ||age<0||age>BarrothAssets.get(key).ticks())throw new IllegalArgumentException("Invalid Barroth preview");
        CreatureSoundNetwork.reset(this,true);
        // savedNoAI is captured only when not already paused or in a demo, so repeated previews
        // keep the original flag.
        if(!previewPaused()&&!scriptedDemo)savedNoAI=m_21525_();f_19804_.m_135381_(PREVIEW,false);startAction(key);
        m_21557_(true);f_21344_.m_26573_();m_20256_(Vec3.f_82478_);f_19804_.m_135381_(PREVIEW_AGE,age);
        f_19804_.m_135381_(PREVIEW,true);windows.stop();
    }

    /**
     * Resumes the clock from the frozen age, restores NoAI and reopens windows at that age.
     */
    @Override public void resumePreview(){
        if(!previewPaused())return;float age=actionAge(0);f_19804_.m_135381_(PREVIEW,false);
        f_19804_.m_135381_(AGE_BASE,age);f_19804_.m_135381_(START,m_9236_().m_46467_());m_21557_(savedNoAI);previousAge=age;soundAge=age;
        windows.begin(combatRig(),generation(),action(),age,true);
    }

    /**
     * Plays one action with AI suspended; finishAction ends the demo when the chain reaches idle.
     */
    public boolean playDemo(String key){if(!BarrothAssets.ACTIONS.containsKey(key)||!m_6084_())return false;
        CreatureSoundNetwork.reset(this,true);
        if(previewPaused())resumePreview();if(!scriptedDemo)savedNoAI=m_21525_();scriptedDemo=true;m_21557_(true);f_21344_.m_26573_();return startAction(key);}
    /**
     * Ends a demo or a preview and returns to idle with the saved NoAI flag.
     */
    public void endDemo(){if(!scriptedDemo&&!previewPaused())return;scriptedDemo=false;f_19804_.m_135381_(PREVIEW,false);m_21557_(savedNoAI);startAction("idle");}

    @Override public void m_7380_(CompoundTag tag){
        super.m_7380_(tag);tag.m_128405_("BarrothDeathExperience",pendingDeathExperience);
        tag.m_128405_("BarrothMud",mudMask());
        tag.m_128405_("BarrothBroken",f_19804_.m_135370_(BROKEN));tag.m_128405_("BarrothMudCooldown",mudCooldown);
        tag.m_128405_("BarrothRideCooldown",rideCooldown);tag.m_128359_("BarrothAction",action());
        tag.m_128350_("BarrothAge",actionAge(0));tag.m_128379_("BarrothHold",recovering());
        tag.m_128350_("BarrothHoldAge",f_19804_.m_135370_(HOLD_AGE));tag.m_128405_("BarrothRecovery",recoveryTicks);
        for(int i=0;i<7;i++){tag.m_128350_("MudDamage"+i,mudDamage[i]);tag.m_128350_("PartDamage"+i,partDamage[i]);tag.m_128350_("StaggerDamage"+i,staggerDamage[i]);}
        // A save during preview or demo writes the saved NoAI in place of the forced one.
        if(previewPaused()||scriptedDemo)tag.m_128379_("NoAI",savedNoAI);
        MonsterTerrainNavigation.save(this,tag);
        hunt.save(tag);
    }
    /**
     * Loading restores mud, breaks, cooldowns, per-part counters and the action with its age.
     */
    @Override public void m_7378_(CompoundTag tag){
        super.m_7378_(tag);
        pendingDeathExperience=Math.max(0,tag.m_128451_("BarrothDeathExperience"));
        // A missing mud entry means fully coated; stored values are masked to the 7 part bits.
        f_19804_.m_135381_(MUD,tag.m_128441_("BarrothMud") ? tag.m_128451_("BarrothMud") & 127 : 127);
        f_19804_.m_135381_(BROKEN,tag.m_128451_("BarrothBroken"));
        mudCooldown=tag.m_128451_("BarrothMudCooldown");rideCooldown=tag.m_128451_("BarrothRideCooldown");
        for(int i=0;i<7;i++){mudDamage[i]=tag.m_128457_("MudDamage"+i);partDamage[i]=tag.m_128457_("PartDamage"+i);staggerDamage[i]=Math.max(0,tag.m_128457_("StaggerDamage"+i));}
        // Turns, backsteps, ride and jump actions depend on runtime state that is not saved, so
        // they load as idle.
        String key=tag.m_128461_("BarrothAction");if(!BarrothAssets.ACTIONS.containsKey(key)||BarrothTurns.active(key)||
                key.equals("backstep")||
                key.startsWith("ride_")||
                key.startsWith("jump_"))key="idle";
        startAction(key);
        // The age is set after startAction, which resets it to 0.
        float age=Math.max(0,tag.m_128457_("BarrothAge"));f_19804_.m_135381_(AGE_BASE,age);previousAge=age;soundAge=age;
        // A saved hold comes back with its frozen age and at least one recovery tick.
        if(tag.m_128471_("BarrothHold")&&m_6084_()){
            f_19804_.m_135381_(HOLD,true);f_19804_.m_135381_(HOLD_AGE,tag.m_128441_("BarrothHoldAge")
                    ? tag.m_128457_("BarrothHoldAge") : age);
            f_19804_.m_135381_(RATE,1F);recoveryTicks=Math.max(1,tag.m_128451_("BarrothRecovery"));
        }
        // Windows restart at the loaded age.
        windows.begin(combatRig(),generation(),key,age,true);
        MonsterTerrainNavigation.load(this,tag);
        hunt.load(tag);
    }

    /**
     * Natural combat step run by MonsterNaturalAiGoal while in locomotion.
     */
    private void naturalCombatTick(){
        LivingEntity target=m_5448_();
        if(!locomotion()||MonsterTerrainNavigation.active(this)
                ||deepWater()||terrain.escapingWater())return;
        if(!validTarget(target)){f_21344_.m_26573_();queuedAttack=null;return;}
        // A new target is greeted with a roar before anything else.
        if(!target.m_20148_().equals(aggro)){
            aggro=target.m_20148_();queuedAttack=null;terrain.reset();startAction("roar");return;
        }
        // Detours and watch states own the tick while active.
        if(terrain.detouring())return;
        if(cooldown<=0&&chooseCombatAction())return;
        if(!f_21344_.m_26571_()&&terrain.watch(target))return;
        // A target under the body may trigger a detour, retried at most every 20 ticks.
        if(terrain.underBody(target)&&cooldown<=0&&f_19797_>=naturalRepathAt
                &&terrain.detour(target)){naturalRepathAt=f_19797_+20;return;}
        // Repaths every 10 ticks at most, when idle or when the target moved more than about 1.41
        // blocks; rage adds 10% speed.
        if(f_19797_>=naturalRepathAt&&(f_21344_.m_26571_()||naturalLastGoal==null
                ||naturalLastGoal.m_82557_(target.m_20182_())>2)){
            f_21344_.m_5624_(target,BarrothAssets.BEHAVIOR.get(
                    "pursuit_speed").getAsDouble()*(enraged()?1.1:1));
            naturalLastGoal=target.m_20182_();naturalRepathAt=f_19797_+10;
        }
    }

    /**
     * Loot and equipment drops are skipped when CreatureOnlyRuntime is enabled.
     */
    @Override protected void m_7625_(DamageSource source,boolean playerKill){
        if(!CreatureOnlyRuntime.ENABLED)super.m_7625_(source,playerKill);
    }
    @Override protected void m_5907_(){
        if(!CreatureOnlyRuntime.ENABLED)super.m_5907_();
    }
    /**
     * Wandering behaviour when there is no target.
     */
    private final class AmbientGoal extends Goal {
        private int nextDecision;
        AmbientGoal(){m_7021_(EnumSet.of(Goal.Flag.MOVE,Goal.Flag.LOOK));}
        /**
         * Runs only with no target and in a free, unridden, untrapped locomotion or turning state.
         */
        @Override public boolean m_8036_(){
            return !scriptedDemo&&!validTarget(m_5448_())&&m_6084_()&&!hudCaptured()&&
                    rideState()==0&&!hunt.trapped()&&!ailmentOwned&&(locomotion()||turning());
        }
        @Override public boolean m_183429_(){return true;}
        /**
         * Decides only while standing in locomotion with navigation finished.
         */
        @Override public void m_8037_(){
            if(!locomotion()||deepWater()||terrain.escapingWater()||!f_21344_.m_26571_())return;
            if(f_19797_<nextDecision)return;
            // Next decision in 80 to 139 ticks.
            nextDecision=f_19797_+80+m_217043_().m_188503_(60);
            Player player=m_9236_().m_45930_(
                    BarrothEntity.this,18);
            // A player within 18 blocks draws a turn to face them.
            if(player!=null){beginTurn((float)Math.toDegrees(Math.atan2(
                        m_20185_()-player.m_20185_(),player.m_20189_()-m_20189_())));return;}
            // Otherwise a coin flip picks a random turn of up to 80 degrees either way or a walk
            // to a point within 12 blocks.
            if(m_217043_().m_188499_())beginTurn(f_20883_+m_217043_().m_188503_(161)-80);
            else{
                Vec3 destination=LandRandomPos
                        .m_148488_(BarrothEntity.this,12,3);
                if(destination!=null)f_21344_.m_26519_(destination.f_82479_,destination.f_82480_,destination.f_82481_,
                        BarrothAssets.BEHAVIOR.get("walk_speed").getAsDouble());
            }
        }
    }
}
