/*
 * Loads a wing calibration from a JSON resource once, at class initialisation, and precomputes
 * per-joint matrices from it. append asks the action overloads for body-relative wing rotations:
 * they pick and blend clip phases, turning variants or a wide backstep variant, and sample each
 * native clip through nativeFrame and the shared clip cache. append then stores the result as
 * extra pose entries after the body bones. matrices later turns those entries into model matrices,
 * and it needs the body matrices to be filled first.
 */
package dev.mhr.creature.khezu;

import com.google.gson.Gson;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.resource.NativeMotionCodec;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Derives wing joint rotations from native motion clips and appends them to a body pose. */
public final class KhezuWingMotion {
    private static final Contract DATA;
    public record Joint(String name,int parent,float[] pivot,float[] reference,float[] alignment) {}
    private record Action(String[]sources,float[]phases,int duration,boolean loop) {}
    private record Contract(Joint[]joints,float[]body_reference,Map<String, Action>actions,float source_frames_per_tick,String[]body_bones) {}
    private record Cached(NativeMotionCodec.Motion motion,Map<String,Integer>indices){}
    /**
     * The access-ordered map (third argument true) makes the iterator's first key the least
     * recently read clip, which clip evicts once more than 16 are held.
     */
    private static final Map<String,Cached> CACHE = new LinkedHashMap<>(16,.75F,true);
    private static final Matrix3f R_BODY;
    private static final Matrix3f[]R_INV;
    private static final Quaternionf[]ALIGNMENT;
    /**
     * Flips Z. It is applied on both sides in nativeFrame, so the conversion between clip and
     * model axes is a conjugation.
     */
    private static final Matrix3f AXIS = new Matrix3f().scaling(1,1,-1);

    static {
        try(InputStream in=Objects.requireNonNull(KhezuWingMotion.class.getResourceAsStream("/data/mhr/khezu/wing_motion.json"))) {
            DATA=new Gson().fromJson(new InputStreamReader(in,StandardCharsets.UTF_8),Contract.class);
            // Joint parent indices and pose layout assume this exact body bone order, so a
            // mismatch aborts class loading.
            if(!Arrays.equals(DATA.body_bones,RigPoseLibrary.BONES))throw new IllegalStateException("Wing body calibration changed");
            R_BODY=new Matrix3f().set(DATA.body_reference);
            R_INV=new Matrix3f[DATA.joints.length];
            ALIGNMENT=new Quaternionf[DATA.joints.length];
            for(int i=0;i<DATA.joints.length;i++) {
                // Inverting each joint's reference rotation removes its rest orientation from the
                // sampled rotation.
                R_INV[i]=new Matrix3f().set(DATA.joints[i].reference).invert();
                // JOML's constructor takes x, y, z, w, so the alignment array is read in that
                // order.
                float[]a=DATA.joints[i].alignment;ALIGNMENT[i]=new Quaternionf(a[0],a[1],a[2],a[3]);
            }
        } catch(Exception exception) {throw new IllegalStateException("Khezu native wing calibration",exception);}
    }

    /**
     * A complete pose holds every body bone first, then one entry per wing joint.
     */
    public static int count(){return RigPoseLibrary.BONES.length+DATA.joints.length;}
    /**
     * Converts to X, Y, Z Euler radians matching the ZYX order used in matrices. The asin argument
     * is clamped so rounding near ±90° pitch cannot give NaN.
     */
    static Vector3f angles(Quaternionf q){
        return new Vector3f((float)Math.atan2(2*(q.w*q.x+q.y*q.z),1-2*(q.x*q.x+q.y*q.y)),
            (float)Math.asin(Math.max(-1,Math.min(1,2*(q.w*q.y-q.z*q.x)))),(float)Math.atan2(2*(q.w*q.z+q.x*q.y),1-2*(q.y*q.y+q.z*q.z)));}
    /**
     * Synchronized because every caller shares the cache.
     */
    private static synchronized Cached clip(String name){
        Cached found=CACHE.get(name);if(found!=null)return found;
        NativeMotionCodec.Motion motion=NativeMotionCodec.read(KhezuWingMotion.class,"/data/mhr/khezu/native-clips/"+name+".json.gz");
        HashMap<String,Integer>indices=new HashMap<>();
        for(int i=0;i<motion.bones().length;i++)indices.put(motion.bones()[i].name(),i);
        found=new Cached(motion,indices);CACHE.put(name,found);
        while(CACHE.size()>16)CACHE.remove(CACHE.keySet().iterator().next());
        return found;
    }
    private static int lower(NativeMotionCodec.Track track,float frame){
        // Returns the last key at or before frame. For times {0,10,20} and frame 15, binarySearch
        // gives -3, so -(-3)-2 = 1. Frames before the first key give 0.
        int at=Arrays.binarySearch(track.times(),frame);return at>=0?at:Math.max(0,-at-2);}
    private static Vector3f vector(NativeMotionCodec.Track track,float frame,float[]fallback){
        // A missing track yields the bone's rest value. Past the last key, i and j coincide and
        // the last value holds.
        if(track==null)return new Vector3f(fallback);int i=lower(track,frame);int j=Math.min(i+1,track.times().length-1);
        // Using 0 when i equals j avoids dividing by a zero key gap.
        float a=i==j?0:Mth.m_14036_((frame-track.times()[i])/(track.times()[j]-track.times()[i]),0,1);
        return new Vector3f(track.values()[i]).lerp(new Vector3f(track.values()[j]),a);
    }
    private static Quaternionf rotation(NativeMotionCodec.Track track,float frame,float[]fallback){
        if(track==null)return new Quaternionf(fallback[0],fallback[1],fallback[2],fallback[3]).normalize();
        int i=lower(track,frame);int j=Math.min(i+1,track.times().length-1);
        float[]p=track.values()[i],q=track.values()[j];
        float a=i==j?0:Mth.m_14036_((frame-track.times()[i])/(track.times()[j]-track.times()[i]),0,1);
        return new Quaternionf(p[0],p[1],p[2],p[3]).normalize().nlerp(new Quaternionf(q[0],q[1],q[2],q[3]).normalize(),a).normalize();
    }
    private static String opposite(String name){
        // Swaps an L_ or R_ prefix. Other names pass unchanged.
        return name.startsWith("L_")?"R_"+name.substring(2):name.startsWith("R_")?"L_"+name.substring(2):name;}
    private static Quaternionf[]nativeFrame(String source,float frame){
        // The clip name is the text before "_slot", and a "_mirror1" suffix samples the opposite
        // side. "bite_slot2_mirror1" reads clip "bite" mirrored.
        boolean mirrored=source.endsWith("_mirror1");String name=source.split("_slot",2)[0];
        Cached cached=clip(name);NativeMotionCodec.Motion motion=cached.motion;frame=Mth.m_14036_(frame,0,motion.frames());
        Matrix4f[]world=new Matrix4f[motion.bones().length];
        for(int i=0;i<world.length;i++){
            NativeMotionCodec.Bone bone=motion.bones()[i];
            NativeMotionCodec.Channels channels=motion.tracks().get(bone.name());
            Matrix4f local=new Matrix4f().translationRotateScale(
                vector(channels==null?null:channels.pos(),frame,bone.pos()),
                rotation(channels==null?null:channels.rot(),frame,bone.rot()),
                vector(channels==null?null:channels.scl(),frame,new float[]{1,1,1}));
            // Parents must precede children in the bone array, since world[parent] has to be built
            // already.
            world[i]=bone.parent()<0?local:new Matrix4f(world[bone.parent()]).mul(local);
        }
        Matrix3f mirror=new Matrix3f().scaling(-1,1,1);
        // Spine_01's world rotation is taken as the clip's body frame.
        Matrix3f body=new Matrix3f().rotation(world[cached.indices.get("Spine_01")].getUnnormalizedRotation(new Quaternionf()).normalize());
        // Mirroring conjugates by an X flip, so the result stays a proper rotation.
        if(mirrored)body=new Matrix3f(mirror).mul(body).mul(mirror);
        Matrix3f base=new Matrix3f(AXIS).mul(R_BODY).mul(body.invert());
        Quaternionf[]out=new Quaternionf[DATA.joints.length];
        for(int i=0;i<out.length;i++){
            String bone=mirrored?opposite(DATA.joints[i].name):DATA.joints[i].name;
            Matrix3f r=new Matrix3f().rotation(world[cached.indices.get(bone)].getUnnormalizedRotation(new Quaternionf()).normalize());
            if(mirrored)r=new Matrix3f(mirror).mul(r).mul(mirror);
            // The result is AXIS·R_BODY·body⁻¹·r·R_INV·AXIS, i.e. the joint relative to the clip's
            // body and its own rest pose, then the joint's alignment.
            out[i]=new Matrix3f(base).mul(r).mul(R_INV[i]).mul(AXIS).getNormalizedRotation(new Quaternionf()).mul(ALIGNMENT[i]).normalize();
        }
        return out;
    }
    private static Quaternionf[]action(String name,float tick){
        Action action=Objects.requireNonNull(DATA.actions.get(name),name);
        // Looping actions wrap with a duration of at least 1 (duration 40, tick 95 gives 15).
        // Others are held within 0..duration.
        tick=action.loop?Math.max(0,tick)%Math.max(1,action.duration):Mth.m_14036_(tick,0,action.duration);
        // phases holds each source's start tick. This picks the last phase that has started.
        int phase=0;while(phase+1<action.sources.length&&tick>=action.phases[phase+1])phase++;
        float local=tick-action.phases[phase];Quaternionf[]result=nativeFrame(action.sources[phase],local*DATA.source_frames_per_tick);
        // The blend-in lasts 65% of the phase length, capped at 8 ticks. A 10-tick phase blends
        // over 6.5.
        float blend=Math.min(8,(action.phases[phase+1]-action.phases[phase])*.65F);
        if(phase>0&&local<blend){
            // Smoothstep easing, so the blend starts and ends with zero rate.
            float a=Mth.m_14036_(local/blend,0,1);a=a*a*(3-2*a);
            // Samples the pose one tick before this phase starts. That call can itself blend with
            // the phase before it.
            Quaternionf[]before=action(name,(float)Math.ceil(action.phases[phase])-1);
            for(int i=0;i<result.length;i++)result[i]=before[i].slerp(result[i],a).normalize();
        }
        return result;
    }
    private static Quaternionf[]action(String name,float tick,float turn,float backstep){
        if(KhezuTurning.turning(name)){
            float angle=Math.abs(turn),phase=Mth.m_14036_(tick/KhezuActions.get(name).duration(),0,1);
            String prefix=name.substring(0,name.lastIndexOf('_')+1);
            // A turn of 135 blends "_90" toward "_180" with mix 0.5. A turn of 45 blends "neutral"
            // toward "_90" with mix 0.5.
            String low=prefix+(angle<=90?"neutral":"90"),high=prefix+(angle<=90?"90":"180");
            Quaternionf[]a=action(low,phase*KhezuActions.get(low).duration());
            Quaternionf[]b=action(high,phase*KhezuActions.get(high).duration());
            float mix=Mth.m_14036_(angle<=90?angle/90:(angle-90)/90,0,1);
            // slerp mutates a in place, so a is returned as the blend.
            for(int i=0;i<a.length;i++)a[i].slerp(b[i],mix);
            return a;
        }
        Quaternionf[]result=action(name,tick);
        if(KhezuLocomotion.blendedBackstep(name)){
            // Scales tick by the ratio of durations, so the wide variant is sampled at the same
            // relative progress.
            Quaternionf[]wide=action(name+"_wide",tick*KhezuActions.get(name+"_wide").duration()/KhezuActions.get(name).duration());
            for(int i=0;i<result.length;i++)result[i].slerp(wide[i],Mth.m_14036_(backstep,0,1));
        }
        return result;
    }
    public static float[][]append(String action,float tick,float turn,float backstep,float[][]pose){
        // A pose already holding wing entries is returned unchanged.
        if(pose.length==count())return pose;
        Quaternionf[]desired=action(action,tick,turn,backstep);
        Matrix4f[]base=RigPoseLibrary.matrices(pose);
        Quaternionf[]rotations=new Quaternionf[count()];
        // Body bones get world rotations here. Wing slots are filled in the loop, so a joint's
        // parent must be a body bone or an earlier joint.
        for(int i=0;i<base.length;i++)rotations[i]=base[i].getUnnormalizedRotation(new Quaternionf()).normalize();
        float[][]out=Arrays.copyOf(pose,count());
        for(int i=0;i<DATA.joints.length;i++){
            int at=RigPoseLibrary.BONES.length+i;Quaternionf parent=rotations[DATA.joints[i].parent];
            // desired is body-relative, so it is composed with the root bone's world rotation.
            rotations[at]=new Quaternionf(rotations[0]).mul(desired[i]).normalize();
            Quaternionf local=new Quaternionf(parent).invert().mul(rotations[at]).normalize();
            Vector3f euler=angles(local);
            // Entries hold translation, degrees and scale. Translation is zero because matrices
            // adds the pivot.
            out[at]=new float[]{0,0,0,euler.x*57.295776F,euler.y*57.295776F,euler.z*57.295776F,1,1,1};
        }
        return out;
    }
    public static void matrices(float[][]pose,Matrix4f[]out){
        // out must already hold the body bone matrices, since joints chain from out[parent].
        if(pose.length!=count())throw new IllegalArgumentException("Incomplete native wing pose");
        for(int i=0;i<DATA.joints.length;i++){int at=RigPoseLibrary.BONES.length+i;Joint j=DATA.joints[i];float[]p=j.pivot,v=pose[at];
            // rotateZYX takes Z, Y, X radians, so degree slots 5, 4, 3 are converted in that
            // order.
            out[at]=new Matrix4f(out[j.parent]).translate(p[0]+v[0],p[1]+v[1],p[2]+v[2]).rotateZYX(v[5]*.017453292F,v[4]*.017453292F,v[3]*.017453292F).scale(v[6],v[7],v[8]);}
    }
    private KhezuWingMotion(){}
}
