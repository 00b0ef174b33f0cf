/*
 * Reshapes a sampled pose in place before use. For walking and running actions, eight leg bones
 * take their rotations from a smoothed looping curve that is built once per action and cached.
 * Bones 21 and 25 then have their yaw and roll held to ±40 degrees, and four joints have their
 * total swing capped.
 */
package dev.mhr.creature.khezu;

import dev.mhr.combat.RigPoseLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class KhezuArticulation {
    /**
     * LEGS holds pose bone indices. LOCOMOTION is only read and written inside the synchronized
     * filtered, so the plain HashMap is shared under that lock.
     */
    private static final int[] LEGS={20,21,22,23,24,25,26,27}; private static final Map<String,Quaternionf[][]> LOCOMOTION=new HashMap<>();
    private static boolean locomotion(String action){return Set.of("walk","run","ride_run","ride_walk").contains(action);}
    /**
     * Pose rows hold Euler angles in degrees at indices 3, 4 and 5 (X, Y, Z), applied in Z-Y-X
     * order; write is the exact inverse.
     */
    private static Quaternionf rotation(float[] v){return new Quaternionf().rotationZYX(v[5]*0.017453292F,v[4]*0.017453292F,v[3]*0.017453292F);}
    private static void write(float[] v,Quaternionf q){Vector3f d=q.getEulerAnglesZYX(new Vector3f());v[3]=d.x*57.295776f;v[4]=d.y*57.295776f;v[5]=d.z*57.295776f;}
    // Leg rotations smoothed over a looping five-tick weighted window; the extra last frame repeats the first.
    private static synchronized Quaternionf[][] filtered(String action){return LOCOMOTION.computeIfAbsent(action,key->{int n=KhezuActions.get(key).duration(); Quaternionf[][] q=new Quaternionf[n+1][LEGS.length];
        // The weights are 1, 2, 3, 2, 1 for offsets -2 to +2. Slerping by w/(weight+w) keeps a
        // running weighted mean, for example 2/3 toward the second sample after the first.
        // floorMod wraps, so frame 0 also reads frames n-2 and n-1.
        for(int f=0;f<n;f++) for(int i=0;i<LEGS.length;i++){Quaternionf m=null; float weight=0; for(int d=-2;d<=2;d++){int t=Math.floorMod(f+d,n); float w=3-Math.abs(d); Quaternionf r=rotation(RigPoseLibrary.sample(key,t)[LEGS[i]]); if(m==null)m=r; else m.slerp(r,w/(weight+w)); weight+=w;} q[f][i]=m.normalize();}
        for(int i=0;i<LEGS.length;i++) q[n][i]=new Quaternionf(q[0][i]); return q;});}
    /**
     * The leg curve is written first, so the later clamps also limit the smoothed values. In the
     * swing cap, a 100° rotation on bone 37 is slerped from identity by 0.7, which leaves 70°
     * about the same axis.
     */
    public static float[][] adapt(String action,float tick,float[][] pose){
        // Because of the extra frame, i+1 never overruns. Example: with n=40 and tick 41.5, phase
        // is 1.5, giving a halfway blend of frames 1 and 2.
        if(locomotion(action)){Quaternionf[][] q=filtered(action); float phase=tick%Math.max(1,q.length-1); int i=(int)phase; for(int j=0;j<LEGS.length;j++) write(pose[LEGS[j]],new Quaternionf(q[i][j]).slerp(q[i+1][j],phase-i).normalize());}
        for(int bone:new int[]{21,25}){pose[bone][4]=Mth.m_14036_(Mth.m_14177_(pose[bone][4]),-40,40); pose[bone][5]=Mth.m_14036_(Mth.m_14177_(pose[bone][5]),-40,40);}
        // Joint swing limits; the roar leaves bones 23 and 27 free.
        for(int bone:new int[]{23,27,37,41}){if(action.equals("roar")&&(bone==23||bone==27)) continue; Quaternionf q=rotation(pose[bone]); if(q.w<0)q.mul(-1); float angle=2*(float)Math.acos(Mth.m_14036_(q.w,-1,1)),limit=(bone==23||bone==27?95:70)*0.017453292F; if(angle>limit) write(pose[bone],new Quaternionf().slerp(q,limit/angle).normalize());}
        return pose;
    }
    private KhezuArticulation(){}
}
