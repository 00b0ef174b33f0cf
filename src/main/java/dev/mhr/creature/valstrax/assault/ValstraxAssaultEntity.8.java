package dev.mhr.creature.valstrax.assault;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxAttackDamage;
import dev.mhr.creature.valstrax.combat.ValstraxAttackTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxIntakeTiming;
import dev.mhr.creature.valstrax.combat.ValstraxLaserAnchor;
import dev.mhr.creature.valstrax.combat.ValstraxLaserTiming;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeAim;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxRest;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxShellTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.RideControllers;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob implements
        CarveTarget, RideControllers.Provider, CorpseBody, CombatBody,
        MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> POWERED = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,EntityDataSerializers.f_135035_);
    public final ValstraxRide ride = new ValstraxRide(this);
    private Vec3 phaseFrom = Vec3.f_82478_;
    private int groundCooldown = 20;
    private Vec3 processedRoot = Vec3.f_82478_;
    private Vec3 groundStep = Vec3.f_82478_;
    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private int intakeCooldown = 20 * 40;
    private int rageTicks;
    private int poweredTicks;
    private int successfulIntakes;
    private boolean rangedReleased;
    private boolean burstReleased;
    private ValstraxDragonEnergy activeLaser;
    private Vec3 attackAim = Vec3.f_82478_;
    private boolean wingStance;
    private final ValstraxRest rest = new ValstraxRest(this);
    private int stanceUses;
    private int recoveryRepeat;
    private ValstraxSurface.Pose cachedSurface;

    private boolean tickMove() {
        if (stage()==Stage.INTAKE_FAIL) {
            // The overload penalty applies once per intake failure, from source frame 50 on
            // (seconds × 60). The flag written back into ACTION keeps it from repeating on later
            // ticks.
            if (activeSeconds(0) * 60 >= 50 && !((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("IntakeOverloadApplied")) {
                CompoundTag action = ((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();
                action.m_128379_("IntakeOverloadApplied", true);
                f_19804_.m_135381_(ACTION, action);
                // Costs 3% of max health per failure, floored at zero. For example, a max of 1000
                // takes 30.
                m_21153_(Math.max(0, m_21223_()-m_21233_() * .03f));
                if (!m_6084_()) {
                    m_6667_(m_269291_().m_269264_());
                    return true;
                }
            }
            if (stageAge(0) >= stage().ticks) change(Stage.DOWN_WAIT);
            return true;
        }
        if (stage()==Stage.FLINCH || stage()==Stage.FLINCH_WING) {
            if (stageAge(0) >= stage().ticks) {
                // The repeat count and combo target are read before change(Stage.IDLE), so the
                // follow-up uses the values that were current during the flinch.
                int repeat = recoveryRepeat;
                LivingEntity previous = comboTarget();
                change(Stage.IDLE);
                if (repeat != 0 && previous != null && m_142582_(previous) && beginMove(previous, repeat)) return true;
                groundCooldown = 15;
            }
            return true;
        }
        if (stage()==Stage.SLEEP) return rest.tick();
        if (stage()==Stage.FALL_START||stage()==Stage.FALL_TURN||stage()==Stage.FALL_LOOP) {
            m_20242_(false);
            if (m_20096_()||m_20072_()||m_20077_()){
                if (!((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("KnockdownFall")) meleeGroundImpact(447, -1f, 0);
                change(Stage.FALL_LAND);
                return true;
            }
            if (stage()==Stage.FALL_START&&stageAge(0)>=stage().ticks) change(Stage.FALL_TURN);
            else if (stage()==Stage.FALL_TURN&&stageAge(0)>=stage().ticks) change(Stage.FALL_LOOP);
            // A fall loop that never touches ground, water or lava gives up after 200 ticks and
            // returns to idle.
            if (stage()==Stage.FALL_LOOP&&stageAge(0)>200) {
                change(Stage.IDLE);
                groundCooldown=40;
            }
            return true;
        }
        if (stage()==Stage.FALL_LAND) {
            if (stageAge(0)>=stage().ticks) {
                change(((CompoundTag)f_19804_.m_135370_(ACTION)).m_128471_("KnockdownFall")?Stage.DOWN:Stage.IDLE);
                groundCooldown=30;
            }
            return true;
        }
        if (stage()==Stage.MODE_WI||stage()==Stage.MODE_RO) {
            if (stageAge(0)>=stage().ticks) {
                wingStance=stage()==Stage.MODE_WI; stanceUses=0; change(Stage.IDLE);
            }
            return true;
        }
        if (stage()==Stage.ROAR) {
            tickRoar();
            if (stageAge(0)>=stage().ticks) change(Stage.IDLE);
            return true;
        }
        if (stage()==Stage.DOWN||stage()==Stage.DOWN_WAIT||stage()==Stage.GET_UP||stage()==Stage.INTAKE||stage()==Stage.INTAKE_START||stage()==Stage.INTAKE_END||stage()==Stage.SLEEP_START||stage()==Stage.WAKE) {
            // The intake's length depends on successfulIntakes rather than on a fixed tick count.
            boolean done = stage()==Stage.INTAKE
                    ? ValstraxIntakeTiming.complete(stageAge(0), successfulIntakes)
                    : stageAge(0)>=stage().ticks;
            if (done)
                switch(stage()){
                case DOWN->change(Stage.DOWN_WAIT);
                case DOWN_WAIT->change(Stage.GET_UP);
                case INTAKE_START->change(Stage.INTAKE);
                case INTAKE->{
                    // The count rises only when not already powered and is capped at 2. Every
                    // completed intake then powers up for 3600 ticks and resets the intake
                    // cooldown to 800.
                    if (!powered()) successfulIntakes=Math.min(2,successfulIntakes+1);
                    f_19804_.m_135381_(POWERED,true);poweredTicks=20*180;intakeCooldown=20*40;change(Stage.INTAKE_END);
                    }
                case SLEEP_START->change(Stage.SLEEP);
                default->change(Stage.IDLE);
                }
            return true;
        }
        if (stage()!=Stage.ACTION) return false;
        ValstraxMoves.Phase phase=movePhase(); if (phase==null) { change(Stage.IDLE); return true; }
        // Move 41 skips straight to phase 2 once the target is within 11 blocks.
        if (moveId()==41&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")<2&&m_5448_()!=null&&m_20270_(m_5448_())<=11) { startMovePhase(41,2); return true; }
        float age=stageAge(0),len=phaseDuration(),p=age/len;
        ValstraxAssaultRig rig=ValstraxAssaultRig.INSTANCE;
        ValstraxMeleeWindows.Window[] aimWindows = ValstraxMeleeWindows.windows(phase.source());
        // Melee aim may steer only until 9 frames before the first hit window, so a swing never
        // turns mid-hit.
        if (!m_21525_() && !ride.controlled() && m_5448_()!=null&&m_5448_().m_6084_()&&ValstraxMeleeAim.supports(moveId())
                && (aimWindows.length == 0 || activeSeconds(0) * 60 < aimWindows[0].start() - 9)) {
            ValstraxMeleeAim.Aim aim=ValstraxMeleeAim.aim(moveId(),((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase"),m_5448_().m_20182_().m_82546_(m_20182_()),m_5448_().m_20206_(),m_146908_(),processedRoot,activeSeconds(0));
            // Yaw turns at most 5 degrees per tick. RootFrameYaw stores the offset from the clip's
            // own heading, so offset plus heading restores the body yaw.
            if (aim!=null) { CompoundTag r=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_(); float y=Mth.m_14148_(m_146908_(),aim.yaw(),5);r.m_128350_("RootFrameYaw",y-rig.sourceHeading(phase.clip(),activeSeconds(0),phase.mirror()));vector(r,"MeleeApproach",aim.approach()); f_19804_.m_135381_(ACTION,r); }
        }
        float h=rig.sourceHeading(phase.clip(),activeSeconds(0),phase.mirror()),f=((CompoundTag)f_19804_.m_135370_(ACTION)).m_128457_("RootFrameYaw");
        boolean aimedVolley=moveId()==1||moveId()==63||moveId()==62; ValstraxShellTimeline.Event[] timed = ValstraxShellTimeline.events(phase.source());
        float volleyEnd = timed.length==0 ? Float.POSITIVE_INFINITY : timed[timed.length-1].frame();
        if (aimedVolley&&m_5448_()!=null&&!ride.controlled()&&activeSeconds(0) * 60 <= volleyEnd) {
            Vec3 t=m_5448_().m_20182_().m_82546_(m_20182_());
            // Yaw from a direction uses atan2(-x, z), so +z is 0 degrees.
            float desired=(float)Math.toDegrees(Math.atan2(-t.f_82479_,t.f_82481_));
            f=Mth.m_14148_(m_146908_(),desired,6)-h; CompoundTag r=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();r.m_128350_("RootFrameYaw",f);f_19804_.m_135381_(ACTION,r);
        }
        // A clip counts as turning when its heading differs by more than 1 degree between start
        // and end. Such clips keep their authored rotation.
        boolean authoredTurn = Math.abs(rig.sourceHeading(phase.clip(), rig.duration(phase.clip()), phase.mirror())
                - rig.sourceHeading(phase.clip(), 0, phase.mirror())) > 1;
        boolean rushFamily = moveId()==13||moveId()==14||moveId()==15||moveId()==17||moveId()==18
                || moveId()==50||moveId()==51||moveId()==57||moveId()==58;
        // Snap-facing applies only in the first min(8, 16% of len) ticks. For a 30-tick phase that
        // is the first 4.8.
        if (!aimedVolley&&moveId()!=34&&moveId()!=35&&!ValstraxMeleeAim.supports(moveId())&&!authoredTurn&&!rushFamily&&age<Math.min(8,len*.16f)
                && moveId()!=24 && moveId()!=72 && (moveId()<4||moveId()>7) && !"rush".equals(phase.effect()) && m_5448_()!=null&&!ride.controlled()) {
            face(m_5448_().m_20182_()); f=m_146908_()-h; CompoundTag r=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();r.m_128350_("RootFrameYaw",f);f_19804_.m_135381_(ACTION,r);
        }
        m_146922_(f+h); f_20883_=m_146908_(); f_20885_=m_146908_();
        Vector3f node=rig.rootTravel(phase.clip(),activeSeconds(0)); if (phase.mirror()) node.x=-node.x;
        // Only the change in the sampled root since the last tick is applied. processedRoot holds
        // that last sample.
        Vec3 rootFrame=new Vec3(node.x,node.y,node.z),local=rootFrame.m_82546_(processedRoot);processedRoot=rootFrame;
        ValstraxAssaultRig.world(f).transformDirection(node.set((float)local.f_82479_,(float)local.f_82480_,(float)local.f_82481_));
        // Vertical root motion is exaggerated by 1.8 in air phases.
        Vec3 delta=new Vec3(node.x,node.y*(phase.air()?1.8:1.0),node.z);
        // Ground rushes keep 65% of their horizontal root travel.
        if (rushFamily&&!phase.air()) delta=delta.m_82542_(.65,1,.65);
        // Once 2 blocks above the phase's start height, the evade steers horizontally toward
        // EvadeDestination at up to 0.65 per tick.
        if (moveId()==59&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128441_("EvadeDestination")&&m_20186_()>phaseFrom.f_82480_+2.0) {
            Vec3 horizontal=vector((CompoundTag)f_19804_.m_135370_(ACTION),"EvadeDestination").m_82546_(m_20182_()).m_82542_(1,0,1);
            if (horizontal.m_82553_()>.65) horizontal=horizontal.m_82541_().m_82490_(.65);
            delta=new Vec3(horizontal.f_82479_,delta.f_82480_,horizontal.f_82481_);
        }
        // smoothstep lift for the first phase, matching drop until first contact in the second
        if (moveId()==43&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")==0) {
            // Each tick adds the difference between smoothstep at this tick and the last. Over the
            // phase this sums to a 5-block rise.
            double u=Mth.m_14036_(p,0,1),v=Mth.m_14036_((age-1)/len,0,1);
            delta=delta.m_82520_(0,5*(u*u*(3-2*u)-v*v*(3-2*v)),0);
        }
        if (moveId()==43&&((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")==1) {
            ValstraxMeleeWindows.Window[] w=ValstraxMeleeWindows.windows(phase.source());
            // Window start in frames becomes seconds, then is scaled from clip time to phase
            // ticks. A start of 30 in a 1-second clip with len 40 gives 20 ticks.
            float dive=w.length==0?len*.16f:w[0].start()/60f*len/rig.duration(phase.clip());
            // The dive removes the same 5 blocks by the first contact. max(1, ...) keeps a
            // zero-length dive from dividing by zero.
            double u=Mth.m_14036_(age/Math.max(1,dive),0,1),v=Mth.m_14036_((age-1)/Math.max(1,dive),0,1);
            delta=delta.m_82520_(0,-5*(u*u*(3-2*u)-v*v*(3-2*v)),0);
        }
        CompoundTag action=(CompoundTag)f_19804_.m_135370_(ACTION);
        ValstraxMeleeWindows.Window[] approachWindows = ValstraxMeleeWindows.windows(phase.source());
        if (action.m_128441_("MeleeApproach") && (approachWindows.length == 0
                || activeSeconds(0) * 60 < approachWindows[0].start())) {
            // The stored approach is spent at most 0.3 per tick, and the remainder is written back
            // until the first hit window.
            Vec3 left=vector(action,"MeleeApproach"),n=left.m_82553_()>.3?left.m_82541_().m_82490_(.3):left;delta=delta.m_82549_(n);CompoundTag r=action.m_6426_();vector(r,"MeleeApproach",left.m_82546_(n));f_19804_.m_135381_(ACTION,r);}
        if (action.m_128441_("DiveGoal")) {
            // The dive falls at least 1.6 per tick. Horizontal motion is scaled so the goal is
            // reached in x/z as it is reached in height. The 0.1 floor guards goals level with or
            // above the body.
            Vec3 left=vector(action,"DiveGoal").m_82546_(m_20182_());double y=Math.min(delta.f_82480_,-1.6),s=Math.min(1.0,-y/Math.max(.1,-left.f_82480_));delta=new Vec3(left.f_82479_*s,y,left.f_82481_*s);
        }
        boolean fall=rig.fallingRoot(phase.clip()); ValstraxMoves.get(moveId());
        ((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase");boolean landing=phase.groundExit();
        boolean velocityFall=fall||(!landing&&phase.air());m_20242_(velocityFall);
        // Caps one tick's travel at length 4 (squared length 16).
        if (delta.m_82556_()>16) delta=delta.m_82541_().m_82490_(4);
        Vec3 before=m_20182_();m_6478_(MoverType.SELF,delta);groundStep=m_20182_().m_82546_(before);
        if ("rush".equals(phase.effect())&&phase.damage()>0) { CompoundTag compounded=((CompoundTag)f_19804_.m_135370_(ACTION)).m_6426_();vector(compounded,"ChargeTravel",groundStep);f_19804_.m_135381_(ACTION,compounded);cachedSurface=null; }
        // While root motion drives a fall, vertical velocity is zeroed so gravity does not add to
        // it.
        m_20334_(0,velocityFall?0:m_20184_().f_82480_,0);updateSpearAim();boolean landed=m_20096_()||(delta.f_82480_<=0&&m_9236_().m_186434_(this,m_20191_().m_82386_(0,-.06,0)).iterator().hasNext());
        if(landed&&delta.f_82480_<=0)m_6853_(true);
        // age > 0 keeps a phase that starts on the ground from ending on its first tick.
        boolean fallContact=(fall||landing)&&age>0&&(landed||m_20072_()||m_20077_());
        boolean breathRushes = "rush".equals(phase.effect());
        float contactFrame = activeSeconds(0) * 60;
        if (ValstraxMeleeWindows.known(phase.source())) tickMeleeWindows(phase.source(), phase.mirror(), phase.crater());
        else if ((breathRushes || p>=phase.hitStart()&&p<=phase.hitEnd())&&!"bullet".equals(phase.effect())&&!"beam".equals(phase.effect())) {
            // Mirrored phases hit the opposite-side part. The part number selects a single bit of
            // the mask.
            int hit=breathRushes||moveId()==43?447:1<<(phase.mirror()?swapPart(phase.part()):phase.part());
            groundStrikeMask(hit,ValstraxAttackDamage.phase(phase)*(rageTicks>0?1.15f:1f));
        }
        releaseSourceShells(phase, contactFrame);
        // burstReleased and rangedReleased make each timed release fire once per phase.
        if (!ValstraxShellTimeline.known(phase.source()) && powered()&&!burstReleased&&contactFrame>=ValstraxAttackTimeline.secondaryFrame(phase.source())) { burstReleased=true;releaseSecondary(phase); }
        if (laserActive() && (activeLaser==null||activeLaser.m_213877_())) { if (m_5448_()!=null&&m_5448_().m_6084_()) attackAim=m_5448_().m_20191_().m_82399_(); activeLaser=ValstraxDragonEnergy.followBeam(this,ValstraxAttackDamage.phase(phase)); }
        boolean nativeLaser = moveId()==74 || moveId()==75;
        if (!ValstraxShellTimeline.known(phase.source()) && !nativeLaser &&!rangedReleased&&(contactFrame>=ValstraxAttackTimeline.shotFrame(phase.source()) || moveId()>=10000 && p>=.32&&"beam".equals(phase.effect()))) { rangedReleased=true;releaseDragonEnergy(phase); }
        if(!fall&&!landing||fallContact){
            if (fallContact || age>=len || moveId()==70&&phase.source().endsWith("02121") && contactFrame>=100) {
                if (fallContact&&phase.source().equalsIgnoreCase("em086_05_02277_Loop")) {
                    Vec3 leftGround=sourceFloor(m_20182_());
                    ValstraxDragonEnergy.burst(this,leftGround,m_20154_().m_82542_(1,0,1),5,0,1.25f,ValstraxAttackDamage.shell(15),0,false);
                }
                ValstraxMoves.Move move=ValstraxMoves.get(moveId());
                int next=((CompoundTag)f_19804_.m_135370_(ACTION)).m_128451_("Phase")+1;
                // The stance after the move is decided only when the last phase ends.
                if (next>=move.phases().length) wingStance=ValstraxCombatRules.end(move.id(), stance())==ValstraxCombatRules.Stance.JET;
                if (next<move.phases().length) startMovePhase(move.id(),next);
                else if(!moveQueue.isEmpty()) startMovePhase(moveQueue.removeFirst(),0);
                else if (continueNativeCombo(move.id())) return true;
                else if (move.id()==79&&m_5448_()!=null){ LivingEntity t=m_5448_();change(Stage.IDLE);beginCombatAssault(t); }
                else { if (move.name().contains("ToWi")) wingStance=true; else if (move.name().contains("ToRo")) wingStance=false; finishGroundAction(); }
            }
            return true;
        }
        // A falling or landing phase that has had no contact is allowed 100 ticks past its length
        // before being forced into FALL_LOOP.
        if (age<len+100) return true;
        change(Stage.FALL_LOOP);m_20242_(false);return true;
    }
    /**
     * Swaps 2 with 3 and 4 with 5 for mirrored clips. Other parts map to themselves.
     */
    private static int swapPart(int part){ return part==2?3:part==3?2:part==4?5:part==5?4:part; }
    /**
     * Only moves 74 and 75 have a laser, and only within that source's active frames.
     */
    public boolean laserActive(){ ValstraxMoves.Phase phase=movePhase(); if(!m_6084_()||phase==null||moveId()!=74&&moveId()!=75) return false; float frame=activeSeconds(0)*60; return ValstraxLaserTiming.active(phase.source(),frame); }
    public Vec3 laserOrigin() { return laserOrigin(0); }
    /**
     * The anchor offset is rotated by the laser yaw at p, then added to the geometry origin.
     */
    public Vec3 laserOrigin(float p) { ValstraxLaserAnchor.Frame frame=laserFrame(p); Vector3f node=frame.origin(); ValstraxAssaultRig.world(laserYaw(p)).transformPosition(node); Vec3 root=geometryOrigin(p); return root.m_82520_(node.x,node.y,node.z); }
}
