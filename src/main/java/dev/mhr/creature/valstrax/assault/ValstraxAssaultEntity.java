package dev.mhr.creature.valstrax.assault;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxFootPlacement;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxPart;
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
import dev.mhr.hunting.RideTraversal;
import dev.mhr.vfx.ground.GroundImpactEmitter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider, CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {

    private record ContactPose(ValstraxSurface.Pose pose, Vec3 origin, long tick) {}
    protected PathNavigation m_6037_(Level level){return new MonsterTerrainNavigation(this,level,11,11,27);}
    @Override public void m_7023_(Vec3 input){MonsterTerrainNavigation.travel(this,()->super.m_7023_(input));}
    /**
     * Terrain traversal is off while ridden, ride-ready, departing or flying. An ongoing terrain
     * jump may continue even when the body is otherwise unavailable.
     */
    @Override public boolean canTraverseTerrain(){return !ride.controlled()&&!ride.ready()&&!departing&&!flying()&&(available()||terrainJumpPose());}
    /**
     * Relies on the naming prefix of the stage constants. Renaming a TERRAIN_JUMP_ stage breaks
     * jump detection.
     */
    @Override public boolean terrainJumpPose(){return stage().name().startsWith("TERRAIN_JUMP_");}
    // Maps a traversal phase to the matching jump stage, with separate stages for descending jumps.
    private static Stage terrainStage(RideTraversal.Phase phase,boolean descending){if(descending){return switch(phase){case START->Stage.TERRAIN_JUMP_DOWN_START;case AIR->Stage.TERRAIN_JUMP_DOWN_RISE;case LOOP->Stage.TERRAIN_JUMP_DOWN_AIR;case LAND->Stage.TERRAIN_JUMP_DOWN_LAND;case NONE->Stage.IDLE;};}return switch(phase){case START->Stage.TERRAIN_JUMP_START;case AIR->Stage.TERRAIN_JUMP_RISE;case LOOP->Stage.TERRAIN_JUMP_AIR;case LAND->Stage.TERRAIN_JUMP_LAND;case NONE->Stage.IDLE;};}
    /**
     * NONE maps to IDLE, so the caller's fallback is used instead of idle timing.
     */
    @Override public int terrainPhaseTicks(RideTraversal.Phase phase,boolean descending,int fallback){return phase==RideTraversal.Phase.NONE?fallback:terrainStage(phase,descending).ticks;}
    @Override public void terrainPose(RideTraversal.Phase phase){terrainPose(phase,false);}
    @Override public void terrainPose(RideTraversal.Phase phase,boolean descending){change(terrainStage(phase,descending));}
    @Override public boolean terrainBodyClear(Vec3 offset){return ride.bodyClear(offset);}
    @Override public double terrainLandingDistance(Vec3 direction){return ride.landingDistance(direction);}

    /**
     * Stages are synced as ordinal integers and looked up through this array. Reordering Stage
     * changes what existing saved or synced values mean.
     */
    private static final Stage[] STAGES=Stage.values();
    private static final EntityDataAccessor<Integer> STAGE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PREVIOUS=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> PREVIOUS_AGE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> LOCO_CLOCK=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135029_);
    private Vec3 locomotionPrevious;
    private final ValstraxLocomotionClock clientLocomotionClock=new ValstraxLocomotionClock();
    private static final EntityDataAccessor<Float> ELEVATION=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<CompoundTag> IMPACT_TARGET=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> BROKEN=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> TERRAIN=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> ACTION=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> SOUND_EVENTS=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> ENRAGED=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    private float rageVisual;
    private float previousRageVisual;
    private float powerVisual;
    private float previousPowerVisual;
    private static final EntityDataAccessor<Boolean> POWERED=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TAIL_LOST=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<CompoundTag> RIDE=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    public final ValstraxRide ride=new ValstraxRide(this);
    private String lastFailure="";
    private UUID requestId;
    private UUID ownerId;
    private UUID targetId;
    private boolean summoned;
    private boolean newArrival;
    private boolean impactDelivered;
    private boolean summonResident;
    private boolean departing;
    private int noDamageTicks;
    private Vec3 departureEnd=Vec3.f_82478_;
    private Vec3 home=Vec3.f_82478_;
    private Vec3 sky=Vec3.f_82478_;
    private Vec3 phaseFrom=Vec3.f_82478_;
    private Vec3 impact=Vec3.f_82478_;
    private long nextAssault;
    private boolean halfHealthAssaultPending;
    private boolean halfHealthAssaultUsed;
    private float soundSeconds=-0.001F;
    private int groundCooldown=20;
    private int repositionTicks;
    private int evadeCooldown;
    private int crowdedTicks;
    private UUID observedTarget;
    private Vec3 observedPosition=Vec3.f_82478_;
    private Vec3 targetMotion=Vec3.f_82478_;
    /**
     * MIN_VALUE marks that no target position has been observed yet.
     */
    private long observedTick=Long.MIN_VALUE;
    private Vec3 processedRoot=Vec3.f_82478_;
    private Vec3 groundStep=Vec3.f_82478_;
    private final HuntRewards rewards=new HuntRewards(ValstraxMaterials.rewards(false));
    private int corpseTicks;
    private boolean deathDrops;
    private int pendingDeathExperience;
    private static final EntityDataAccessor<Long> FADE_START=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_244073_);
    private final CorpseLifecycle corpse=new CorpseLifecycle(this,FADE_START);
    private final Deque<Integer> moveQueue=new ArrayDeque<>();
    private int moveUses;
    private int intakeCooldown=800;
    private int rageTicks;
    private int poweredTicks;
    private int flinchCount;
    private final ValstraxMoveSelector moveSelector=new ValstraxMoveSelector();
    private float intakeDamage;
    private int successfulIntakes;
    private boolean rangedReleased;
    private boolean craterReleased;
    private boolean burstReleased;
    private int strikeEvent=-1;
    private boolean slamHit;
    private ValstraxDragonEnergy activeLaser;
    private Vec3 attackAim=Vec3.f_82478_;
    private int lastMove=-1;
    private int previousMove=-1;
    private int ecologyIdle;
    private int ecologyMoveWait=80;
    private int locomotionStoppedTicks;
    private boolean retreating;
    private boolean wingStance;
    private final ValstraxRest rest=new ValstraxRest(this);
    private AABB restSpace;
    private float restSpaceYaw;
    private boolean restSpaceTail;
    private static final EntityDataAccessor<CompoundTag> REST_TRAIL=SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    private int roarCooldown;
    private int stanceUses;
    private int staggerGrace;
    private final int[] nativePartHigh=new int[9];
    /**
     * MIN_VALUE guarantees the first reaction advance is never skipped as a same-tick repeat.
     */
    private long nativePartAdvance=Long.MIN_VALUE;
    private boolean reactionPhysics;
    public static final int PART_DOWN_LOOP_TICKS=80;
    private int recoveryRepeat;
    private boolean decisionBoundary;
    private boolean flashOwned;
    private boolean combatEngaged;
    private boolean roarPending;

    public boolean partReaction(){return ((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("NativePartReaction");}
    public int partHighCount(int part){return nativePartHigh[part];}
    /**
     * While reactionPhysics is set, this check reports true whatever the base class says.
     */
    @Override public boolean m_21515_(){return reactionPhysics||super.m_21515_();}
    private static boolean partFall(Stage stage){return stage==Stage.FALL_START||stage==Stage.FALL_TURN||stage==Stage.FALL_LOOP;}
    /**
     * Drops all queued moves, pathing and any live laser, and zeroes movement inputs. Only
     * downward vertical speed is kept, so an airborne body keeps falling.
     */
    private void cancelPartIntent(){moveQueue.clear();recoveryRepeat=0;decisionBoundary=false;m_21573_().m_26573_();MonsterTerrainNavigation.cancel(this);if(activeLaser!=null){activeLaser.m_146870_();activeLaser=null;}m_7910_(0);m_21564_(0);m_21570_(0);m_20334_(0,Math.min(0,m_20184_().f_82480_),0);} 
    /**
     * The ACTION tag is copied before editing. Storing the same mutated instance would compare
     * equal and would not be resent to clients.
     */
    private void partStage(Stage next,String clip,boolean mirror,String kind){change(next);CompoundTag tag=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();tag.m_128379_("NativePartReaction",true);tag.m_128359_("NativeReactionClip",clip);tag.m_128379_("NativeReactionMirror",mirror);tag.m_128359_("NativeReactionKind",kind);tag.m_128350_("StageRate",1);f_19804_.m_135381_(ACTION,tag);m_20242_(false);} 
    /**
     * DOWN_WAIT is held for a fixed 80 ticks and INTAKE_FAIL for its stage length. Other reactions
     * last for the clip duration in seconds times 20 ticks.
     */
    private float partStageTicks(){return stage()==Stage.DOWN_WAIT?PART_DOWN_LOOP_TICKS:stage()==Stage.INTAKE_FAIL?Stage.INTAKE_FAIL.ticks:ValstraxAssaultRig.INSTANCE.duration(activeClip())*20;} 
    /**
     * Part index 5 plays the mirrored down, and an airborne body falls instead of going down.
     */
    private void beginPartDown(int part){boolean air=!m_20096_()||flying();boolean right=part==5;cancelPartIntent();partStage(air?Stage.FALL_START:Stage.DOWN,air?Stage.FALL_START.clip:wingStance?"em086_05_03114":"em086_05_03015",right,"down");}
    /**
     * The hit point is rotated into body space using yaw in radians. Direction is 0 for a
     * near-zero horizontal offset or a mostly-forward hit, 2 for a mostly-backward hit, and 1 for
     * a side hit. Nonzero directions on negative x are mirrored.
     */
    private void beginPartFlinch(int part,Vec3 point,boolean high,boolean tail){boolean air=!m_20096_()||flying();cancelPartIntent();if(air){partStage(Stage.FALL_START,Stage.FALL_START.clip,false,"fall");return;}if(tail){partStage(Stage.FLINCH,wingStance?"em086_05_03122":"em086_05_03033",false,"tail");return;}Vec3 offset=point.m_82546_(m_20182_()).m_82524_(m_146908_()*0.017453292F);int direction=offset.m_165925_()<1.0E-3?0:Math.abs(offset.f_82479_)<Math.abs(offset.f_82481_)?offset.f_82481_>=0?0:2:1;boolean mirror=direction!=0&&offset.f_82479_<0;int slot=(wingStance?100:0)+(high?(direction==0?6:direction==1?8:10):(direction==0?1:direction==1?2:4));partStage(wingStance?Stage.FLINCH_WING:Stage.FLINCH,String.format(Locale.ROOT,"em086_05_%05d",3000+slot),mirror,"flinch");}
    /**
     * Advances at most once per game tick, even if called several times.
     */
    private void advancePartReaction(){if(nativePartAdvance==m_9236_().m_46467_())return;nativePartAdvance=m_9236_().m_46467_();m_21573_().m_26573_();CompoundTag tag=(CompoundTag)f_19804_.m_135370_(ACTION);boolean mirror=tag.m_128471_("NativeReactionMirror");String kind=tag.m_128461_("NativeReactionKind");if(stage()==Stage.INTAKE_FAIL&&activeSeconds(0)*60>=50F&&!tag.m_128471_("IntakeOverloadApplied")){CompoundTag copy=tag.m_6426_();copy.m_128379_("IntakeOverloadApplied",true);f_19804_.m_135381_(ACTION,copy);m_21153_(Math.max(0,m_21223_()-m_21233_()*.03F));if(!m_6084_()){m_6667_(m_269291_().m_269264_());return;}}if(stage()==Stage.FALL_LOOP){if(m_20096_()||m_20072_()||m_20077_())partStage(Stage.FALL_LAND,Stage.FALL_LAND.clip,mirror,kind);return;}if(stageAge(0)<partStageTicks())return;switch(stage()){case FALL_START->partStage(Stage.FALL_TURN,Stage.FALL_TURN.clip,mirror,kind);case FALL_TURN->partStage(m_20096_()||m_20072_()||m_20077_()?Stage.FALL_LAND:Stage.FALL_LOOP,m_20096_()||m_20072_()||m_20077_()?Stage.FALL_LAND.clip:Stage.FALL_LOOP.clip,mirror,kind);case FALL_LAND->partStage(Stage.DOWN_WAIT,Stage.DOWN_WAIT.clip,true,"drop");case DOWN,INTAKE_FAIL->partStage(Stage.DOWN_WAIT,Stage.DOWN_WAIT.clip,mirror,kind);case DOWN_WAIT->partStage(Stage.GET_UP,Stage.GET_UP.clip,mirror,kind);default->{if(!kind.equals("flinch")){wingStance=false;stanceUses=0;}change(Stage.IDLE);groundCooldown=Math.max(15,groundCooldown);}}}

    private final Deque<ContactPose> contactHistory=new ArrayDeque<>();
    private BlockPos nest;
    /**
     * FEET is static, so it is already initialized here even though it is declared further down.
     */
    private final ValstraxPoseController poses=new ValstraxPoseController(FEET);
    public UUID hudBossId(){return boss.m_18860_();}
    private final ServerBossEvent boss=new ServerBossEvent(Component.m_237115_("entity.mhr.valstrax"),BossEvent.BossBarColor.RED,BossEvent.BossBarOverlay.PROGRESS);
    private final Set<UUID> hit=new HashSet<>();
    private final Deque<Vec3> visualTrail=new ArrayDeque<>();
    private Stage trailStage=Stage.IDLE;
    private final ValstraxPart[] parts;
    private final ValstraxPartState partState=new ValstraxPartState();
    private static final ValstraxSurface SURFACE=loadSurface();
    /**
     * Must stay after SURFACE, since static fields initialize in declaration order.
     */
    private static final ValstraxFootPlacement FEET=new ValstraxFootPlacement(SURFACE,ValstraxAssaultRig.INSTANCE::boneParent);
    private ValstraxSurface.Pose cachedSurface;
    /**
     * MIN_VALUE forces the first surface pose request to compute instead of reusing the cache.
     */
    private long cachedSurfaceTick=Long.MIN_VALUE;
    private float cachedSurfacePartial;
    private float cachedSurfaceYaw;
    private int cachedSurfaceStage;
    private int cachedSurfacePrevious;
    private int cachedSurfacePreviousAge;
    private long cachedSurfaceStart;
    private CompoundTag cachedSurfaceAction;
    private boolean cachedSurfaceTail;
    private float cachedSurfaceElevation;
    private ValstraxSurface.Pose clientSurfaceScratch;
    private final ValstraxSurface.Pose[] serverSurfacePool=new ValstraxSurface.Pose[4];
    private AABB meleeImpactBounds;
    private final GroundImpactEmitter groundImpactEmitter=new GroundImpactEmitter();
    private long meleeImpactSequence=-1L;
    public String lastFailure(){return lastFailure;}
    /**
     * Resets the no-damage counter only when someone other than itself actually lost health.
     */
    public void successfulAttack(LivingEntity target,float before){if(target!=this&&target.m_21223_()<before)noDamageTicks=0;}
    /**
     * Runs only for a living resident summon that nobody rides or is about to ride. It returns
     * true on ticks where it has moved the body itself, and false whenever the departure is
     * skipped or aborted.
     */
    private boolean tickDeparture(){if(!(summonResident&&m_6084_())||ride.controlled()||ride.ready()||m_20160_())return false;if(!departing){noDamageTicks++;if(noDamageTicks<3600||!available()||!m_20096_())return false;Vec3 away=m_20154_().m_82542_(1,0,1).m_82541_();Vec3 above=m_20182_().m_82520_(0,24,0);Vec3 end=above.m_82549_(away.m_82490_(64)).m_82520_(0,24,0);if(!clear(m_20182_(),above)||!clear(above,end)){noDamageTicks=3400;return false;}departureEnd=end;home=m_20182_();departing=true;m_6710_(null);targetId=null;moveQueue.clear();change(Stage.TAKEOFF);}float age=stageAge(0);Vec3 to=m_20182_();if(stage()==Stage.TAKEOFF){double lift=Math.max(0.0,(age-44.0F)/2.0);to=phaseFrom.m_82520_(0,.5*lift*lift,0);}else if(stage()==Stage.CLIMB)to=phaseFrom.m_82520_(0,8*Math.pow(Math.min(1,age/11F),2),0);else if(stage()==Stage.ASCENT)to=phaseFrom.m_165921_(departureEnd,Math.min(1,age/50F));else{departing=false;noDamageTicks=3400;return false;}if(!clear(m_20182_(),to)){departing=false;noDamageTicks=3400;change(Stage.IDLE);m_20242_(false);return false;}m_146884_(to);m_20256_(Vec3.f_82478_);if(stage()==Stage.TAKEOFF&&age>=46)change(Stage.CLIMB);else if(stage()==Stage.CLIMB&&age>=11){sky=departureEnd.m_82520_(-18,0,0);change(Stage.ASCENT);face(departureEnd);}else if(stage()==Stage.ASCENT&&age>=50)m_146870_();return true;}
    @Override public CorpseLifecycle corpseLifecycle(){return corpse;}
    /**
     * Resting starts once the death stage has run for its full length.
     */
    public boolean corpseResting(){return stage()==Stage.DEATH&&stageAge(0)>=Stage.DEATH.ticks;}
    /**
     * Entering sleep also forgets the current target.
     */
    public void restPose(Stage s){resetAudio();change(s);if(s==Stage.SLEEP_START)targetId=null;}
}
