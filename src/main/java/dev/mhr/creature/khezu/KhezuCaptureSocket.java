/*
 * Supplies the point on the head where captured prey is held during capture actions. Per-action
 * offset curves are read from JSON and validated once at class load. sample interpolates a curve
 * by tick, modelPoint carries the offset through the current head matrix, and mouth rotates it
 * into the world. effectMatrices moves the lower-jaw matrix onto that point for effects.
 */
package dev.mhr.creature.khezu;

import com.google.gson.Gson;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.entity.KhezuEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class KhezuCaptureSocket {
    private static final Data DATA;
    /**
     * Field names match the JSON keys. Each clip holds one [x, y, z] offset per tick, including
     * the end frame.
     */
    private record Data(String bone,int bone_index,Map<String,float[][]> clips) {}
    static {
        try(InputStream in=KhezuCaptureSocket.class.getResourceAsStream("/data/mhr/khezu/capture_socket.json")) {
            DATA=new Gson().fromJson(new InputStreamReader(in,StandardCharsets.UTF_8),Data.class);
            // Any failure here, including a missing resource, surfaces as an IllegalStateException
            // and aborts class initialization.
            if(!DATA.bone.equals("head")||DATA.bone_index<0) throw new IllegalStateException("Invalid capture socket bone");
            for(var clip:DATA.clips.entrySet()){if(clip.getValue().length!=KhezuActions.get(clip.getKey()).duration()+1) throw new IllegalStateException("Incomplete capture curve");
                for(float[] point:clip.getValue()) if(point.length!=3||!Float.isFinite(point[0])||!Float.isFinite(point[1])||!Float.isFinite(point[2])) throw new IllegalStateException("Invalid capture curve");}
        } catch(Exception e) { throw new IllegalStateException("Khezu native mouth socket",e); }
    }
    /**
     * Actions without a curve fall back to ceiling_catch. The tick is kept within the curve and
     * neighbouring points are blended linearly; for example, tick 4.25 lies a quarter of the way
     * from point 4 to point 5.
     */
    public static Vec3 sample(String action,float tick){float[][] c=DATA.clips.get(action);if(c==null)c=DATA.clips.get("ceiling_catch");float f=Mth.m_14036_(tick,0,c.length-1);int i=(int)f;float[] first=c[i],second=c[Math.min(i+1,c.length-1)];return new Vec3(Mth.m_14179_(f-i,first[0],second[0]),Mth.m_14179_(f-i,first[1],second[1]),Mth.m_14179_(f-i,first[2],second[2]));}
    /**
     * The world transform carries no translation. The client adds the partial-tick interpolated
     * position, and the server adds the current one.
     */
    public static Vec3 mouth(KhezuEntity khezu,float partial){Vector3f local=modelPoint(khezu,partial);RigPoseLibrary.worldMatrix(Vec3.f_82478_,khezu.poseYaw(partial),khezu.surfaceAngle(partial)).transformPosition(local);Vec3 origin=khezu.m_9236_().f_46443_?khezu.m_20318_(partial):khezu.m_20182_();return origin.m_82520_(local.x,local.y,local.z);}
    /**
     * Partial ticks advance at the action speed unless the preview is paused. ceiling_throw blends
     * toward the far curve by the capture distance factor.
     */
    private static Vector3f modelPoint(KhezuEntity khezu,float partial){float tick=(float)khezu.animationTicks()+(khezu.previewPaused()?0:partial*khezu.actionSpeed());Vec3 point=sample(khezu.action(),tick);if(khezu.action().equals("ceiling_throw"))point=point.m_165921_(sample("ceiling_throw_far",tick),khezu.captureDistanceBlend());Vector3f local=new Vector3f((float)point.f_82479_,(float)point.f_82480_,(float)point.f_82481_);return khezu.poseMatrices(partial)[DATA.bone_index].transformPosition(local);}
    /**
     * The array is cloned so the entity's own array stays untouched. Only the jaw slot gets a new
     * matrix, and the others are still shared.
     */
    public static Matrix4f[] effectMatrices(KhezuEntity khezu,float partial){Matrix4f[] matrices=khezu.poseMatrices(partial);if(!DATA.clips.containsKey(khezu.action()))return matrices;int jaw=Arrays.asList(RigPoseLibrary.BONES).indexOf("lower_jaw");if(jaw<0)throw new IllegalStateException("Missing Khezu tongue effect adapter");Matrix4f[] copy=matrices.clone();copy[jaw]=new Matrix4f(matrices[jaw]).setTranslation(modelPoint(khezu,partial));return copy;}
    private KhezuCaptureSocket(){}
}
