/*
 * Loads the Pukei-Pukei skeleton, geometry fingerprint and named actions from bundled JSON when
 * the class initializes, and any read error fails that initialization. Each action wraps an
 * AffineClip whose per-bone world tracks are sampled into a Frame. Frames can be blended and then
 * solved into a world pose against SKELETON. SKELETON must load first, because clip parsing sizes
 * and names its tracks from it.
 */
package dev.mhr.creature.pukei_pukei;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Bundled rig, geometry fingerprint and actions, loaded once from resources. */
public final class PukeiPukeiAssets {
    public static final Skeleton SKELETON;
    public static final String GEOMETRY_FINGERPRINT;
    public static final Map<String,Action> ACTIONS;
    static {
        try(var r=reader("/data/mhr/pukei_pukei/skeleton.json")){SKELETON=Skeleton.read(r);}
        catch(IOException e){throw new IllegalStateException(e);}
        try(var r=reader("/data/mhr/pukei_pukei/geometry-stamp.json")){GEOMETRY_FINGERPRINT=JsonParser.parseReader(r).getAsJsonObject().get("geometry_fingerprint").getAsString();}
        catch(IOException e){throw new IllegalStateException(e);}
        // Each key in actions.json supplies source, ticks and loop, and names its own clip file
        // under clips/; LinkedHashMap keeps the file's key order.
        var m=new LinkedHashMap<String,Action>();try(var r=reader("/data/mhr/pukei_pukei/actions.json")){for(var e:JsonParser.parseReader(r).getAsJsonObject().entrySet()){var v=e.getValue().getAsJsonObject();try(var c=reader("/data/mhr/pukei_pukei/clips/"+e.getKey()+".json")){m.put(e.getKey(),new Action(e.getKey(),v.get("source").getAsString(),v.get("ticks").getAsFloat(),v.get("loop").getAsBoolean(),new AffineClip(c)));}}}catch(IOException e){throw new IllegalStateException(e);}
        ACTIONS=Collections.unmodifiableMap(m);
    }
    /**
     * A missing .json falls back to the same path plus .gz, read through GZIPInputStream. If
     * neither exists it throws, and get also throws for an unknown action key.
     */
    public static Reader reader(String path){var stream=PukeiPukeiAssets.class.getResourceAsStream(path);if(stream==null&&path.endsWith(".json")){var compressed=PukeiPukeiAssets.class.getResourceAsStream(path+".gz");if(compressed!=null)try{stream=new GZIPInputStream(compressed);}catch(IOException e){throw new IllegalStateException("Invalid compressed Pukei resource "+path,e);}}if(stream==null)throw new IllegalStateException("Missing Pukei resource "+path);return new InputStreamReader(stream,StandardCharsets.UTF_8);}public record Action(String key,String source,float ticks,boolean loop,AffineClip clip){}public static Action get(String key){var a=ACTIONS.get(key);if(a==null)throw new IllegalArgumentException("Unknown Pukei action "+key);return a;}
    /**
     * Holds per-bone position, rotation and a 9-float stretch stored row-major, which is how solve
     * reads it.
     */
    public static final class Frame{final Vector3f[] p;final Quaternionf[] q;final float[][] s;Frame(int b){p=new Vector3f[b];q=new Quaternionf[b];s=new float[b][9];}
        /**
         * Overwrites this frame in place: t=0 yields old, and t=1 leaves this frame unchanged.
         */
        public Frame blend(Frame old,float t){for(int i=0;i<p.length;i++){p[i]=new Vector3f(old.p[i]).lerp(p[i],t);q[i]=new Quaternionf(old.q[i]).slerp(q[i],t);for(int j=0;j<9;j++)s[i][j]=old.s[i][j]+(s[i][j]-old.s[i][j])*t;}return this;}
        /**
         * Each bone matrix is translate, then rotate, then stretch; column 0 of the stretch takes
         * a[0], a[3] and a[6].
         */
        public SkeletonPose.WorldPose solve(){Matrix4f[] m=new Matrix4f[p.length];for(int i=0;i<m.length;i++){float[] a=s[i];Matrix4f stretch=new Matrix4f().setColumn(0,new Vector4f(a[0],a[3],a[6],0)).setColumn(1,new Vector4f(a[1],a[4],a[7],0)).setColumn(2,new Vector4f(a[2],a[5],a[8],0));m[i]=new Matrix4f().translationRotate(p[i],q[i]).mul(stretch);}return SkeletonPose.WorldPose.fromMatrices(SKELETON,m,q);}}
    public static final class AffineClip{private record Track(float[][] positions,float[][] rotations,float[][] stretch){}private final Track[] tracks;private final float duration;private final boolean loop;private final MotionClip clock;
        /**
         * Every bone needs at least two samples, equal counts in all three arrays and only finite
         * values. The world tracks are then swapped for empty tracks, so MotionClip reads only the
         * remaining fields.
         */
        AffineClip(Reader r){var o=JsonParser.parseReader(r).getAsJsonObject();duration=o.get("duration_ticks").getAsFloat();loop=o.get("loop").getAsBoolean();tracks=new Track[SKELETON.size()];var g=new Gson();for(int i=0;i<tracks.length;i++){var v=o.getAsJsonObject("world_tracks").getAsJsonObject(SKELETON.bone(i).name());tracks[i]=g.fromJson(v,Track.class);Track t=tracks[i];if(t.positions.length<2||t.rotations.length!=t.positions.length||t.stretch.length!=t.positions.length)throw new IllegalArgumentException("Affine sample count");for(float[][] rows:new float[][][]{t.positions,t.rotations,t.stretch})for(var row:rows)for(float f:row)if(!Float.isFinite(f))throw new IllegalArgumentException("Nonfinite affine data");}o.remove("world_tracks");o.add("tracks",new JsonObject());clock=new MotionClip(SKELETON,new StringReader(o.toString()));}
        public MotionClip clock(){return clock;} public Vector3f rootDelta(float from,float to){return clock.rootDelta(from,to);}
        /**
         * Looping wraps negative ages too: with duration 40, age -5 gives 35, and without looping,
         * time is clamped to 0..duration. With 5 samples and t=30, x=3, so sample 3 is used as is;
         * at t=40, b is capped at 4. Quaternions are normalized before slerp.
         */
        public Frame sample(float age){Frame f=new Frame(tracks.length);float t=loop?((age%duration)+duration)%duration:Math.max(0,Math.min(duration,age));for(int i=0;i<tracks.length;i++){Track v=tracks[i];float x=t/duration*(v.positions.length-1);int a=(int)x,b=Math.min(a+1,v.positions.length-1);float u=x-a;f.p[i]=new Vector3f(v.positions[a]).lerp(new Vector3f(v.positions[b]),u);float[] qa=v.rotations[a],qb=v.rotations[b];f.q[i]=new Quaternionf(qa[0],qa[1],qa[2],qa[3]).normalize().slerp(new Quaternionf(qb[0],qb[1],qb[2],qb[3]).normalize(),u);for(int j=0;j<9;j++)f.s[i][j]=v.stretch[a][j]+(v.stretch[b][j]-v.stretch[a][j])*u;}return f;}}
}
