/*
 * Works out where the creature's attacks can land. contacts samples an attack's animation over its
 * active ticks, poses the combat rig, and caches the resulting volumes per rig and action.
 * reachable, position and facingPoint pass those volumes with the target's offset to
 * ContactFacing.solve to find a usable yaw, and a non-finite result means none. dischargeReady
 * instead sweeps the discharge body box against the target's box pushed along its velocity.
 */
package dev.mhr.creature.khezu;

import dev.mhr.combat.ActionCatalog;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.RootMotion;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ContactFacing;
import dev.mhr.entity.KhezuEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class KhezuAttackPlan {
    /**
     * Weak keys let a rig's cached contacts go once the profile is no longer referenced. The inner
     * map is keyed by action name.
     */
    private static final Map<CombatRigProfile,Map<String,List<CombatVolume>>> CACHE=new WeakHashMap<>();
    /**
     * For these actions, sampled volumes are offset by the root motion at that tick. All other
     * actions are posed at the origin.
     */
    private static final Set<String> ROOT_MOVES=Set.of("bite","electric_bite","retreat_bite","side_bite","reverse_side_bite","walking_discharge");
    /**
     * These are the actions for which contacts builds melee sweeps and for which prepare warms the
     * cache.
     */
    private static final List<String> PHYSICAL=List.of("bite","electric_bite","stretch","straight_bite","side_bite","reverse_side_bite","retreat_bite","tail_sweep");
    /**
     * && binds tighter than ||, so tail_sweep counts on its own while ceiling bites are excluded.
     */
    private static boolean physical(String action){return KhezuEntity.isBite(action)&&!action.startsWith("ceiling_")||action.equals("tail_sweep");}
    /**
     * Results are stored as immutable lists. The empty list for other actions is returned without
     * being stored.
     */
    public static synchronized List<CombatVolume> contacts(CombatRigProfile rig,String action){Map<String,List<CombatVolume>> byAction=CACHE.computeIfAbsent(rig,id->new HashMap<>()); List<CombatVolume> exact=byAction.get(action); if(exact!=null) return exact;
        // Discharges are sampled every 2 ticks from impact across the active window. Example:
        // impact 30 with a 10-tick window gives samples at 30, 32, 34, 36 and 38, so five boxes.
        if(KhezuEntity.isDischarge(action)&&!action.contains("leap")){ActionCatalog.Move m=KhezuActions.get(action); ArrayList<CombatVolume> samples=new ArrayList<>(); for(float t=m.impact();t<m.impact()+KhezuEntity.activeWindow(action);t+=2){Matrix4f[] pose=RigPoseLibrary.matrices(RigPoseLibrary.ground(KhezuAnimation.sample(action,t,0,0),true));
                // Only part 2's combined box is kept, grown by world-scaled 2.4 horizontally and
                // 1.4 vertically, matching dischargeReady.
                Vec3 root=ROOT_MOVES.contains(action)?RootMotion.delta(action,0,t,0):Vec3.f_82478_; AABB b=KhezuCombatRig.bounds(KhezuCombatRig.volumes(rig,pose,root,0,0,-1),root)[2]; samples.add(CombatVolume.box(b.m_82377_(KhezuScale.world(2.4),KhezuScale.world(1.4),KhezuScale.world(2.4))));} List<CombatVolume> out=List.copyOf(samples); byAction.put(action,out); return out;}
        // Bites start at the earlier of impact and phase 1 and stop 8 ticks before the clip ends.
        // Example: duration 60, impact 25 and phase(1) 20 give 20 to 52. The tail sweep spans 12
        // ticks from impact, capped at the duration.
        if(!PHYSICAL.contains(action)) return List.of(); ActionCatalog.Move motion=KhezuActions.get(action); boolean bite=!action.equals("tail_sweep"); double start=bite?Math.min(motion.impact(),motion.phase(1)):motion.impact(),end=bite?motion.duration()-8:Math.min(motion.duration(),start+12);
        // This gives about three samples per tick and at least one step. Example: a span of 32
        // gives 96 steps, which is 97 samples.
        ArrayList<CombatVolume> samples=new ArrayList<>(); int steps=Math.max(1,(int)Math.ceil((end-start)*3));
        // The last sample is taken just below end rather than at it.
        for(int i=0;i<=steps;i++){float t=(float)Mth.m_14139_(i/(double)steps,start,Math.nextDown(end)); Matrix4f[] pose=RigPoseLibrary.matrices(RigPoseLibrary.ground(KhezuAnimation.sample(action,t,0,0),true)); Vec3 root=ROOT_MOVES.contains(action)?RootMotion.delta(action,0,t,0):Vec3.f_82478_;
            // Bites gather parts 0 and 1 (meleeVolumes also keeps the body volume), and the tail
            // sweep gathers part 7.
            for(int part:bite?new int[]{0,1}:new int[]{7}) samples.addAll(KhezuCombatRig.meleeVolumes(rig,pose,root,0,0,part));} List<CombatVolume> out=List.copyOf(samples); byAction.put(action,out); return out;}
    /**
     * Called from the rig registration callback, after bone validation.
     */
    public static void prepare(CombatRigProfile rig){for(String action:PHYSICAL) contacts(rig,action);}
    /**
     * The root offset applies only while the entity is already playing this action, taken at its
     * current tick with negative ticks raised to 0.
     */
    private static float facing(KhezuEntity entity,LivingEntity target,String action,float limit){Vec3 root=entity.action().equals(action)&&ROOT_MOVES.contains(action)?RootMotion.delta(action,0,Math.max(0,entity.animationTicks()),0):Vec3.f_82478_;
        return ContactFacing.solve(contacts(entity.combatRig(),action),target.m_20182_().m_82546_(entity.m_20182_()),target.m_20205_(),target.m_20206_(),entity.m_146908_(),limit,root);}
    /**
     * Checks run in order. A null target fails, and any attachment passes. Ground discharges need
     * an overlapping sweep with no margin.
     */
    public static boolean reachable(KhezuEntity entity,LivingEntity target,String action){if(target==null)return false; if(entity.attachment()!=0)return true; if(KhezuEntity.isDischarge(action)&&!action.contains("leap"))return dischargeReady(entity,target,action,0);
        // Leaps need a distance strictly between 5 and 26, a height gap under 5, and the sight
        // check. Breaths need a distance between 5 and 34 plus sight, and other non-melee actions
        // pass.
        if(action.equals("leap")||action.equals("electric_leap"))return entity.m_20270_(target)>5&&entity.m_20270_(target)<26&&Math.abs(entity.m_20186_()-target.m_20186_())<5&&entity.m_142582_(target); if(KhezuEntity.isBreath(action))return entity.m_20270_(target)>5&&entity.m_20270_(target)<34&&entity.m_142582_(target); if(!physical(action))return true;
        // The tail sweep must connect with a yaw limit of 0, while other melee actions allow 100.
        return Float.isFinite(facing(entity,target,action,action.equals("tail_sweep")?0:100));}
    public static boolean dischargeReady(KhezuEntity entity,LivingEntity target,String action,double margin){return dischargeReady(entity,target,action,margin,Vec3.f_82478_);}
    /**
     * Sweeps every 4 ticks of the active window, with volumes placed in the world at the entity's
     * position plus yaw-rotated root motion.
     */
    public static boolean dischargeReady(KhezuEntity entity,LivingEntity target,String action,double margin,Vec3 targetVelocity){if(target==null)return false;ActionCatalog.Move m=KhezuActions.get(action);for(double t=m.impact();t<m.impact()+KhezuEntity.activeWindow(action);t+=4){Matrix4f[] pose=RigPoseLibrary.matrices(RigPoseLibrary.ground(KhezuAnimation.sample(action,(float)t,0,0),true));Vec3 root=ROOT_MOVES.contains(action)?RootMotion.delta(action,0,t,entity.m_146908_()):Vec3.f_82478_;AABB b=KhezuCombatRig.bounds(KhezuCombatRig.volumes(entity.combatRig(),pose,entity.m_20182_().m_82549_(root),entity.m_146908_(),0,-1),entity.m_20182_().m_82549_(root))[2];
        // Dividing by a speed floored at 0.5 turns animation ticks into elapsed time. Example:
        // t=30 at speed 1.5 shifts the target box by 20 velocity steps.
        AABB future=target.m_20191_().m_82383_(targetVelocity.m_82490_(t/Math.max(0.5,(double)entity.actionSpeed())));
        // The margin widens only horizontally, and the first overlapping sample returns true.
        if(b.m_82377_(KhezuScale.world(2.4),KhezuScale.world(1.4),KhezuScale.world(2.4)).m_165897_(margin,0,margin).m_82381_(future))return true;} return false;}
    /**
     * Strict inequalities mean touching faces don't count. Vertically the target must lie between
     * the entity's feet and the top of body part 0.
     */
    public static boolean underBody(KhezuEntity entity,LivingEntity target){AABB b=entity.partBounds(0)[2],t=target.m_20191_();return t.f_82291_>b.f_82288_&&t.f_82288_<b.f_82291_&&t.f_82293_>b.f_82290_&&t.f_82290_<b.f_82293_&&t.f_82292_>entity.m_20186_()&&t.f_82289_<b.f_82292_;}
    public record Position(String action,float mix,String attack) {}
    /**
     * Tries 2 backsteps × 3 blends. It skips any candidate whose end pose is blocked or whose
     * terrain at half the move is not clear, and returns null if every candidate fails.
     */
    public static Position position(KhezuEntity entity,LivingEntity target,String attack){Position best=null; double score=Double.POSITIVE_INFINITY;
        for(String retreat:List.of("backstep_left","backstep_right"))for(float mix:new float[]{0,.5F,1}){Vec3 root=KhezuLocomotion.backstepDelta(retreat,0,KhezuActions.get(retreat).duration(),entity.m_146908_(),mix);Vec3 pos=entity.m_20182_().m_82549_(root);Matrix4f[] pose=RigPoseLibrary.matrices(RigPoseLibrary.ground(KhezuLocomotion.backstepPose(retreat,KhezuActions.get(retreat).duration(),mix),true));if(entity.poseBlocked(pos,pose,entity.m_146908_(),.65)||!entity.terrainBodyClear(root.m_82490_(.5)))continue;
            // The cost is distance moved, plus 0.06 per degree turned, plus the blend. Example: 3
            // blocks, a 50° turn and mix 0.5 give 6.5.
            float facing=ContactFacing.solve(contacts(entity.combatRig(),attack),target.m_20182_().m_82546_(pos),target.m_20205_(),target.m_20206_(),entity.m_146908_(),180);if(!Float.isFinite(facing))continue;double cost=root.m_82553_()+Math.abs(Mth.m_14177_(facing-entity.m_146908_()))*.06+mix; if(cost<score){score=cost;best=new Position(retreat,mix,attack);} }
        return best; }
    /**
     * Melee and ground discharges aim at a point along the solved yaw, at the horizontal distance
     * to the target (at least 1). In every other case, or when no yaw is found, it aims at the
     * target itself.
     */
    public static Vec3 facingPoint(KhezuEntity entity,LivingEntity target,String action){if(entity.attachment()!=0||!(physical(action)||(KhezuEntity.isDischarge(action)&&!action.contains("leap"))))return target.m_20182_();Vec3 difference=target.m_20182_().m_82546_(entity.m_20182_());float yaw=facing(entity,target,action,180);return Float.isFinite(yaw)?entity.m_20182_().m_82549_(Vec3.m_82498_(0,yaw).m_82490_(Math.max(1,difference.m_165924_()))):target.m_20182_();}
    private KhezuAttackPlan(){}
}
