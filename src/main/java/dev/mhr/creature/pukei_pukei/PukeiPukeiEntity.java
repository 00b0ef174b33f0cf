/*
 * Drives a multipart monster whose animation state is a named action plus its start time, held in
 * synced entity data so any copy can sample the same clip pose. startAction stamps a new action
 * and generation and restarts the effect-event cursor and the attack windows. Each m_8107_ call
 * then moves the body by the clip's root motion, sweeps attack shapes along the path between
 * ticks, and chains prepare actions into their follow-ups. The natural AI goal calls combatTick to
 * roar at a new target, close distance and pick a move by range. Collision parts are re-placed
 * every tick from the pose's hurt volumes, and a preview mode freezes the pose at a chosen age
 * until resumed.
 */
package dev.mhr.creature.pukei_pukei;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.AttackWindows;
import dev.mhr.combat.rig.CombatRigContacts;
import dev.mhr.combat.rig.CombatRigPart;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigPreview;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.entity.ai.CombatMoveSelector;
import dev.mhr.entity.ai.MonsterDecisionRuntime;
import dev.mhr.entity.ai.MonsterNaturalAiGoal;
import dev.mhr.equipment.Sharpness;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.vfx.EffectEventCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PukeiPukeiEntity extends PathfinderMob implements CombatRigPreview {
    /**
     * Current action key; startAction only writes keys found in PukeiPukeiAssets.ACTIONS.
     */
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Action that was running when the current one started, and its age at that moment; poseAt
     * blends from this pair.
     */
    private static final EntityDataAccessor<String> PREVIOUS = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> PREVIOUS_AGE = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Level m_46467_ value when the action started; actionAge subtracts it, and loading or
     * resuming rewinds it so the clock continues from a saved age.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Raised by one on every startAction and handed to the event cursor and attack windows, so a
     * restart of the same key still counts as a new run.
     */
    private static final EntityDataAccessor<Integer> GENERATION = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135028_);
    /**
     * While PREVIEW is true, actionAge returns the frozen PREVIEW_AGE instead of the running
     * clock.
     */
    private static final EntityDataAccessor<Boolean> PREVIEW = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> PREVIEW_AGE = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Rig part index of the last accepted hit, or -1 before any.
     */
    private static final EntityDataAccessor<Integer> LAST_PART = SynchedEntityData.m_135353_(PukeiPukeiEntity.class, EntityDataSerializers.f_135028_);
    private final EffectEventCursor events = new EffectEventCursor();
    private final AttackWindows attackWindows = new AttackWindows();
    private final CombatMoveSelector moveSelector = new CombatMoveSelector(3, 6);
    /**
     * One collision part per rig part, numbered right after the entity's own id.
     */
    private CombatRigPart<?>[] collisionParts;
    private boolean previewNoAI;
    /**
     * Ticks before combatTick may open another attack; m_8107_ counts it down once per tick.
     */
    private int cooldown = 40;
    /**
     * UUID of the target last roared at; a different target triggers a fresh roar.
     */
    private UUID lastAggroTarget;
    /**
     * Action age at the end of the previous attack tick; it starts both the root-motion delta and
     * the sweep interval.
     */
    private float previousAge;
    /**
     * Position and f_20883_ at the end of the previous attack tick, used as the start of the
     * interpolated sweep.
     */
    private Vec3 lastAttackOrigin;
    private float lastAttackYaw;

    public PukeiPukeiEntity(EntityType<? extends PukeiPukeiEntity> type, Level level) {
        super(type, level);
        f_21364_ = 18;
        var parts = combatRig().parts();
        collisionParts = new CombatRigPart<?>[parts.size()];
        // The array must exist before the id call below, because the m_20234_ override skips parts
        // while it is null. If getAndAdd returns 100 with five parts, the entity takes 101, the
        // parts 102 to 106, and the counter moves on by six.
        for (int i = 0; i < parts.size(); i++) collisionParts[i] = new CombatRigPart<>(this, parts.get(i).index());
        // Reserve one id for the entity itself and one for each collision part
        m_20234_(f_19843_.getAndAdd(parts.size() + 1) + 1);
        if (!level.f_46443_) startAction("idle");
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 220).m_22268_(Attributes.f_22281_, 8).m_22268_(Attributes.f_22279_, 0.24).m_22268_(Attributes.f_22277_, 24).m_22268_(Attributes.f_22278_, 0.85);
    }

    /**
     * Initial values: idle for both actions, zero ages, START and generation, preview off, and -1
     * for the last struck part.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(ACTION,"idle");f_19804_.m_135372_(PREVIOUS,"idle");f_19804_.m_135372_(PREVIOUS_AGE,0f);f_19804_.m_135372_(START,0L);f_19804_.m_135372_(GENERATION,0);f_19804_.m_135372_(PREVIEW,false);f_19804_.m_135372_(PREVIEW_AGE,0f);f_19804_.m_135372_(LAST_PART,-1);}
    @Override protected void m_8099_() {
        // The goal's first condition allows it only while no preview is paused and either
        // m_21525_() is false or an attack is running; combatTick is passed as its tick callback.
        f_21345_.m_25352_(0,new FloatGoal(this)); f_21345_.m_25352_(1,new MonsterNaturalAiGoal(this,()->!previewPaused()&&(!m_21525_()||attacking()),this::attacking,this::m_5448_,this::validNaturalTarget,()->m_6710_(null),this::combatTick,()->{}));
        f_21345_.m_25352_(5,new WaterAvoidingRandomStrollGoal(this,0.7)); f_21345_.m_25352_(6,new LookAtPlayerGoal(this,Player.class,10)); f_21345_.m_25352_(7,new RandomLookAroundGoal(this)); f_21346_.m_25352_(1,new HurtByTargetGoal(this));
    }

    public String action() { return f_19804_.m_135370_(ACTION); }
    /**
     * Example: START 1000, level counter 1012, partial 0.5 gives 12.5; the clamp turns a START
     * ahead of the counter into 0.
     */
    public float actionAge(float partial) { return previewPaused() ? f_19804_.m_135370_(PREVIEW_AGE) : Math.max(0f, m_9236_().m_46467_()-f_19804_.m_135370_(START)+partial); }
    public int generation() { return f_19804_.m_135370_(GENERATION); }
    /**
     * Refuses the same effect the tongue attack applies to its targets; anything else goes to
     * super.
     */
    @Override public boolean m_7301_(MobEffectInstance effect) { return effect.m_19544_()!=MobEffects.f_19614_ && super.m_7301_(effect); }
    /**
     * Roar and every prepare action count as attacking, so only idle, walk and death leave
     * combatTick free to act.
     */
    public boolean attacking() { return !Set.of("idle","walk","death").contains(action()); }

    public boolean startAction(String key) {
        if (m_9236_().f_46443_ || !PukeiPukeiAssets.ACTIONS.containsKey(key) || (!m_6084_()&&!key.equals("death"))) return false;
        // PREVIOUS and PREVIOUS_AGE are written first because action() and actionAge read ACTION
        // and START, which are overwritten next.
        f_19804_.m_135381_(PREVIOUS,action()); f_19804_.m_135381_(PREVIOUS_AGE,actionAge(0f)); f_19804_.m_135381_(ACTION,key); f_19804_.m_135381_(START,m_9236_().m_46467_()); f_19804_.m_135381_(GENERATION,generation()+1); previousAge=0f;
        events.begin(PukeiPukeiAssets.get(key).clip().clock(),generation(),0f,true);
        attackWindows.begin(combatRig(),generation(),key,0f,false);
        // The first sweep of the new action starts from where the entity stands now.
        lastAttackOrigin = m_20182_();
        lastAttackYaw = f_20883_;
        if (attacking()||key.equals("death")) f_21344_.m_26573_();
        return true;
    }

    /**
     * The yaw is interpolated by partial only when f_46443_ is set; a yaw of 90 turns the model by
     * 90 degrees before scaling it into blocks.
     */
    public Matrix4f modelToEntity(float partial) { float yaw=m_9236_().f_46443_?Mth.m_14189_(partial,f_20884_,f_20883_):f_20883_; return new Matrix4f().rotationY((float)Math.toRadians(180f-yaw)).scale(PukeiScale.MODEL_TO_BLOCKS); }
    public PukeiPukeiAssets.Frame pose(float partial) { return poseAt(actionAge(partial)); }
    /**
     * Samples at an explicit age with no partial; like pose it goes through the blend, where age
     * 1.5 passes factor 0.5 to blend.
     */
    public PukeiPukeiAssets.Frame effectPose(float age) { return poseAt(age); }
    // Blends in the previous action's pose during the first 3 ticks of a new action
    private PukeiPukeiAssets.Frame poseAt(float age) { var pose=PukeiPukeiAssets.get(action()).clip().sample(age); if(age<3f&&generation()>0) pose.blend(PukeiPukeiAssets.get(f_19804_.m_135370_(PREVIOUS)).clip().sample(f_19804_.m_135370_(PREVIOUS_AGE)),age/3f); return pose; }
    /**
     * Solves the pose, takes the named bone's model-space point, maps it through modelToEntity and
     * offsets it by the entity position.
     */
    public Vec3 bonePoint(String name, float partial) { Vector3f p=pose(partial).solve().position(name); modelToEntity(partial).transformPosition(p); return m_20182_().m_82520_(p.x,p.y,p.z); }
    /**
     * Tail shots leave Tail_07_S along the line from Tail_05_S; mouth shots leave Chin_00 toward
     * the target's eye point, or toward a point 12 ahead and 1 down with no target. The direction
     * is turned by spread times 14 degrees, so spread -1 gives -14, and is scaled by 0.6 with a
     * 0.08 upward lift, both times WORLD_SCALE.
     */
    public void launchPoison(int spread, boolean tail) { var poison=new PukeiPoison(PukeiPukeiModule.POISON.get(),m_9236_()); poison.m_5602_(this); Vec3 origin=bonePoint(tail?"Tail_07_S":"Chin_00",0f); Vec3 direction=tail?origin.m_82546_(bonePoint("Tail_05_S",0f)).m_82541_():((m_5448_()!=null?m_5448_().m_146892_():origin.m_82549_(m_20154_().m_82490_(12)).m_82520_(0,-1,0)).m_82546_(origin).m_82541_()); direction=direction.m_82524_((float)Math.toRadians(spread*14)); poison.m_146884_(origin); poison.m_20256_(direction.m_82490_(0.6*PukeiScale.WORLD_SCALE).m_82520_(0,0.08*PukeiScale.WORLD_SCALE,0)); m_9236_().m_7967_(poison); }

    /**
     * Handles the events the cursor reports since its last advance: audio: plays the id after the
     * prefix; spit:N fires one shot with spread N-1, so spit:1 goes straight; tail_poison fires
     * three at -14, 0 and +14 degrees. Audio plays even after death, shots only while m_6084_()
     * holds.
     */
    private void soundEvents(float age) {
        for (var event:events.advance(generation(),age)) {
            if(event.id().startsWith("audio:")) PukeiPukeiSounds.play(this,event.id().substring(6));
            else if(m_6084_()&&event.id().startsWith("spit:")) launchPoison(Integer.parseInt(event.id().substring(5))-1,false);
            else if(m_6084_()&&event.id().equals("tail_poison")) for(int i=-1;i<=1;i++) launchPoison(i,true);
        }
    }

    @Override public ResourceLocation combatRigId() { return new ResourceLocation("mhr","pukei_pukei"); }
    /**
     * The position is interpolated by partial only when f_46443_ is set, matching poseVolumes.
     */
    @Override public CombatRigPose combatRigPose(float partial) { return new CombatRigPose(m_9236_().f_46443_?m_20318_(partial):m_20182_(),modelToEntity(partial),pose(partial).solve()); }
    /**
     * Takes hurt shapes except those PukeiWingSkin replaces, builds them from the solved pose,
     * then adds the wing-skin volumes; both sets are filtered by combatPartEnabled.
     */
    @Override public List<CombatVolume> poseVolumes(float partial) { var rig=combatRig(); var pose=pose(partial).solve(); var matrix=modelToEntity(partial); Vec3 origin=m_9236_().f_46443_?m_20318_(partial):m_20182_(); var bodyShapes=rig.shapes().stream().filter(shape->shape.role()==CombatRigProfile.Role.HURT&&!PukeiWingSkin.replacesShape(shape.id())).map(CombatRigProfile.Shape::id).toList(); var volumes=new ArrayList<CombatVolume>(new CombatRigPose(origin,matrix,pose).selected(rig,bodyShapes,this::combatPartEnabled)); volumes.addAll(PukeiWingSkin.volumes(pose,matrix,origin,rig,this::combatPartEnabled)); return volumes; }
    @Override public String combatAction() { return action(); }
    @Override public float combatActionAge(float partial) { return actionAge(partial); }
    public int lastCombatPart() { return f_19804_.m_135370_(LAST_PART); }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return collisionParts; }
    /**
     * Keeps part ids consecutive after the entity id; the constructor relies on this to renumber
     * the parts.
     */
    @Override public void m_20234_(int id) { super.m_20234_(id); if(collisionParts!=null) for(int i=0;i<collisionParts.length;i++) collisionParts[i].m_20234_(id+i+1); }
    @Override public boolean m_6087_() { return false; }
    /**
     * Events fire only when f_46443_ is clear and no preview is paused. Each part is placed around
     * the volumes tagged with its index, with a zero-size box at the entity position passed
     * alongside them.
     */
    @Override public void m_8119_() { super.m_8119_(); if(collisionParts==null) return; if(!m_9236_().f_46443_&&!previewPaused()) soundEvents(actionAge(0f)); float partial=m_9236_().f_46443_?1f:0f; var volumes=poseVolumes(partial); for(var part:collisionParts) part.place(ConfiguredCombatBody.bounds(volumes.stream().filter(volume->volume.part()==part.part).toList(),new AABB(m_20182_(),m_20182_()))); }
    /**
     * Rejects non-finite or non-positive amounts, resolves the struck part through
     * CombatRigContacts with the body part's index as an argument, and passes that part and point
     * to hurtContact.
     */
    @Override public boolean m_6469_(DamageSource source,float amount) { if(m_9236_().f_46443_||!m_6084_()||!Float.isFinite(amount)||amount<=0) return false; var contact=CombatRigContacts.incoming(this,this,source,combatRig().part("body").index()); return contact.isPresent()&&hurtContact(source,amount,contact.get().part(),contact.get().point()); }
    /**
     * The part must be enabled and SharpnessCombat must accept the contact before super applies
     * damage. An accepted hit of 15 or more while alive restarts idle with cooldown 20, so a hit
     * of 20 during charge cancels the charge.
     */
    @Override public boolean hurtContact(DamageSource source,float amount,int part,Vec3 point) { if(m_9236_().f_46443_||!m_6084_()||!Float.isFinite(amount)||amount<=0||!combatPartEnabled(combatRig().part(part).id())) return false; if(!SharpnessCombat.contact(this,source,Sharpness.hitzone(this))) return false; boolean accepted=super.m_6469_(source,amount); if(accepted){f_19804_.m_135381_(LAST_PART,part); if(m_6084_()&&amount>=15) {startAction("idle");cooldown=20;}} return accepted; }
    private boolean validAttackTarget(LivingEntity target) { return validNaturalTarget(target); }

    @Override public void m_8107_() {
        // A paused preview halts navigation and zeroes motion on every tick, so the frozen pose
        // stays in place.
        super.m_8107_(); if(m_9236_().f_46443_||!m_6084_()) return; if(previewPaused()) {f_21344_.m_26573_(); m_20256_(Vec3.f_82478_); return;}
        float age=actionAge(0f); if(cooldown>0) cooldown--;
        if(attacking()){
            // During an attack the facing values are pinned to f_20883_ so the root motion and the
            // sweep use one heading.
            f_21344_.m_26573_(); m_146922_(f_20883_); m_5616_(f_20883_); var def=PukeiPukeiAssets.get(action());
            float startAge=previousAge;
            Vec3 startOrigin=lastAttackOrigin == null ? m_20182_() : lastAttackOrigin;
            float startYaw=lastAttackYaw;
            // Root motion between the last and current age is rotated into entity space, and only
            // its horizontal part is applied.
            var delta=def.clip().rootDelta(previousAge,age); modelToEntity(0f).transformDirection(delta); if(delta.lengthSquared()>0) m_6478_(MoverType.SELF, new Vec3(delta.x,0,delta.z));
            var body=combatRig(); Vec3 endOrigin=m_20182_();
            // A jump of more than 16 blocks since the last tick (256 squared) stops the windows,
            // so no sweep is drawn across it.
            if(startOrigin.m_82557_(endOrigin)>256.0) attackWindows.stop();
            attackWindows.advance(this,body,generation(),action(),age,(window,at)->{
                // Fraction of this tick's interval at the sample age: startAge 10, age 12, at 11
                // gives 0.5, placing the pose halfway between the two origins and yaws; with no
                // interval it is 1.
                float amount=age>startAge?Mth.m_14036_((at-startAge)/(age-startAge),0f,1f):1f;
                float yaw=Mth.m_14189_(amount,startYaw,f_20883_);
                return new CombatRigPose(startOrigin.m_165921_(endOrigin,amount),new Matrix4f().rotationY((float)Math.toRadians(180f-yaw)).scale(PukeiScale.MODEL_TO_BLOCKS),poseAt(at).solve()).selected(body,window.shapes(),this::combatPartEnabled);
            },this::validAttackTarget,(window,target,contact)->{
                // A hit uses a mob-attack source from this entity, the window's damage and
                // knockback, and the horizontal offset from the target to this entity.
                boolean hit=contact.hurt(target,m_269291_().m_269333_(this),window.damage());
                if(hit) target.m_147240_(window.knockback(),m_20185_()-target.m_20185_(),m_20189_()-target.m_20189_());
                if(hit&&action().equals("tongue")) target.m_147207_(new MobEffectInstance(MobEffects.f_19614_,60,0),this);
                return hit;
            });
            // These must be stored after the sweep, since they begin the next tick's interval.
            previousAge=age;
            lastAttackOrigin=m_20182_();
            lastAttackYaw=f_20883_;
            // Each prepare action chains into its follow-up; anything else returns to idle with a
            // cooldown of 45 plus a random bonus drawn with bound 30.
            if(age>=def.ticks()){String next=switch(action()){case "spit_prepare" -> "spit";case "triple_prepare" -> "triple";case "tongue_prepare" -> "tongue";case "charge_prepare" -> "charge";default -> "idle";}; startAction(next); if(next.equals("idle")) cooldown=45+f_19796_.m_188503_(30);} 
        } else {
            // Walk is chosen when the squared value from m_165925_ exceeds 0.002.
            String idle = m_20184_().m_165925_()>0.002 ? "walk" : "idle";
            if(!idle.equals(action())) startAction(idle);
        }
    }

    /**
     * The preview flag is cleared first so death runs on the live clock; startAction accepts death
     * even when not alive.
     */
    @Override public void m_6667_(DamageSource cause) { if(!m_9236_().f_46443_){f_19804_.m_135381_(PREVIEW,false);startAction("death");attackWindows.stop();} super.m_6667_(cause); }
    /**
     * Removal waits for the death clip, rounded up, plus 20 ticks: a clip of 52.3 ticks removes
     * the entity once the counter passes 73.
     */
    @Override protected void m_6153_() { f_20919_++; if(!m_9236_().f_46443_&&f_20919_>Math.ceil(PukeiPukeiAssets.get("death").ticks())+20) m_142687_(RemovalReason.KILLED); }
    /**
     * Stops the cursor and windows, then removes every collision part with the same reason.
     */
    @Override public void m_142687_(RemovalReason reason) { events.stop(); attackWindows.stop(); super.m_142687_(reason); if(collisionParts!=null) for(var part:collisionParts) part.m_142687_(reason); }
    /**
     * While paused, NoAI is written with the value remembered before the preview began.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("PukeiPukeiAction",action()); tag.m_128350_("PukeiPukeiAge",actionAge(0f)); tag.m_128405_("PukeiPukeiCooldown",cooldown); if(previewPaused()) tag.m_128379_("NoAI",previewNoAI); }
    /**
     * Unknown keys fall back to idle. START is rewound so the clock resumes at the saved age: age
     * 30 at counter 500 gives START 470; the cursor and windows are restarted at that age.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); String key=tag.m_128461_("PukeiPukeiAction"); if(!PukeiPukeiAssets.ACTIONS.containsKey(key)) key="idle"; startAction(key); float age=Math.max(0,tag.m_128457_("PukeiPukeiAge")); f_19804_.m_135381_(START,m_9236_().m_46467_()-(long)age); previousAge=age; events.begin(PukeiPukeiAssets.get(key).clip().clock(),generation(),age,false); attackWindows.begin(combatRig(),generation(),key,age,true); cooldown=Math.max(0,tag.m_128451_("PukeiPukeiCooldown")); lastAttackOrigin=m_20182_(); lastAttackYaw=f_20883_; }

    @Override public Set<String> previewActions() { return PukeiPukeiAssets.ACTIONS.keySet(); }
    @Override public boolean previewPaused() { return f_19804_.m_135370_(PREVIEW); }
    /**
     * The original m_21525_ value is remembered only on the first pause, so repeated previews keep
     * it. PREVIEW is cleared before startAction so the previous age comes from the clock, then set
     * again with the requested age.
     */
    @Override public void previewAt(String action,float age) { if(m_9236_().f_46443_||!m_6084_()||!previewActions().contains(action)||!Float.isFinite(age)||age<0||age>PukeiPukeiAssets.get(action).ticks()) throw new IllegalArgumentException("Invalid collision preview action/tick"); if(!previewPaused()) previewNoAI=m_21525_(); f_19804_.m_135381_(PREVIEW,false); startAction(action); m_21557_(true); f_21344_.m_26573_(); m_20256_(Vec3.f_82478_); f_19804_.m_135381_(PREVIEW_AGE,age); f_19804_.m_135381_(PREVIEW,true); previousAge=age; events.stop(); attackWindows.stop(); }
    /**
     * Rewinds START to the frozen age so the clock continues from it, restores the remembered flag
     * and restarts the cursor and windows at that age.
     */
    @Override public void resumePreview() { if(m_9236_().f_46443_||!previewPaused()) return; float age=actionAge(0f); f_19804_.m_135381_(PREVIEW,false); f_19804_.m_135381_(START,m_9236_().m_46467_()-(long)age); m_21557_(previewNoAI); events.begin(PukeiPukeiAssets.get(action()).clip().clock(),generation(),age,false); attackWindows.begin(combatRig(),generation(),action(),age,true); previousAge=age; lastAttackOrigin=m_20182_(); lastAttackYaw=f_20883_; }

    private boolean validNaturalTarget(LivingEntity target) {
        // Other monsters of this type are never targets.
        return MonsterDecisionRuntime.targetable(this,target)&&!(target instanceof PukeiPukeiEntity);
    }

    /**
     * Order matters: nothing happens during an attack; a new target gets one roar; beyond 20
     * blocks it chases; during cooldown or a failed sensing check it approaches to 8 blocks and
     * then holds; otherwise it faces the target and picks a move.
     */
    private void combatTick() {
        if(attacking()) return;
        LivingEntity target=m_5448_();
        if(!validNaturalTarget(target)) return;
        if(!target.m_20148_().equals(lastAggroTarget)) {
            lastAggroTarget=target.m_20148_();
            moveSelector.clear();
            m_21391_(target,180f,20f);
            f_20883_=m_146908_();
            startAction("roar");
            return;
        }
        m_21563_().m_24960_(target,20f,20f);
        double distanceSq=m_20280_(target);
        if(distanceSq>20*20) {
            f_21344_.m_5624_(target,1d);
            return;
        }
        if(cooldown>0||!m_21574_().m_148306_(target)) {
            if(m_20280_(target)>8*8) f_21344_.m_5624_(target,.9);
            else f_21344_.m_26573_();
            return;
        }
        m_21391_(target,180f,20f);
        f_20883_=m_146908_();
        // Inside the squared range of 30 times WORLD_SCALE squared the close-range set is offered,
        // otherwise the ranged set.
        String[] keys=distanceSq<30f*PukeiScale.WORLD_SCALE*PukeiScale.WORLD_SCALE ? new String[]{"tongue_prepare","tail_sweep","tail_poison"}
                : new String[]{"spit_prepare","triple_prepare","charge_prepare"};
        // Every candidate gets weight 1 and a family that joins a prepare action to its follow-up.
        var moves=Arrays.stream(keys).map(key->new CombatMoveSelector.Move(key,pukeiFamily(key),1d)).toList();
        String selected=moveSelector.choose(moves,PukeiPukeiAssets.ACTIONS::containsKey,move->1d,f_19796_::m_188500_);
        // The choice is committed only when startAction accepted it.
        if(selected!=null&&startAction(selected)) moveSelector.commit(selected,pukeiFamily(selected));
    }

    /**
     * Strips the eight-character _prepare suffix: spit_prepare gives spit, while tail_sweep stays
     * unchanged.
     */
    private static String pukeiFamily(String key) { return key.endsWith("_prepare")?key.substring(0,key.length()-8):key; }
}
