/*
 * Turns pose clips loaded from a JSON resource into one world-space box per NAMES part. sample
 * picks the clip, blends each part's corner pair between two frames, rotates the eight corners
 * onto the attachment surface and visual yaw, and bounds them. The clip table loads on first use
 * through the Exported holder, and any read or parse failure surfaces as IllegalStateException.
 */
package dev.mhr.combat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Animated hit volumes sampled from exported pose clips. */
public final class PoseLibrary {
    public static AABB[] sample(String pose, double blockbenchTick, Vec3 position, float visualYaw, int attachment) {
        Clip clip = Exported.CLIPS.get(pose); if (clip == null) clip = Exported.CLIPS.get("idle");
        // Looping clips wrap over length minus one, so with 5 frames a tick of 6.5 gives t 2.5;
        // non-looping clips hold at the last frame.
        double t = clip.loop() ? blockbenchTick % Math.max(1,clip.boxes().length-1) : Math.min(blockbenchTick, clip.boxes().length-1);
        // A t of 2.5 blends frames 2 and 3 with alpha 0.5, and hi is clamped so the last frame
        // pairs with itself.
        int lo=(int)Math.max(0,t), hi=Math.min(lo+1,clip.boxes().length-1); double alpha=t-lo;
        AABB[] out = new AABB[PartHealth.NAMES.length];
        for (int part=0; part<out.length; part++) {
            double[] v=new double[6]; for (int j=0;j<6;j++) v[j]=clip.boxes()[lo][part][j]*(1-alpha)+clip.boxes()[hi][part][j]*alpha;
            double minX=Double.POSITIVE_INFINITY,minY=minX,minZ=minX,maxX=-minX,maxY=-minX,maxZ=-minX;
            // The six values are two opposite corners (x from 0 and 3, y from 1 and 4, z from 2
            // and 5), and all eight combinations are transformed because rotation changes which
            // corner is extreme.
            for(int x=0;x<2;x++)for(int y=0;y<2;y++)for(int z=0;z<2;z++){ Vec3 p=transform(new Vec3(v[x*3],v[1+y*3],v[2+z*3]),visualYaw,attachment).m_82549_(position);
                minX=Math.min(minX,p.f_82479_);minY=Math.min(minY,p.f_82480_);minZ=Math.min(minZ,p.f_82481_);maxX=Math.max(maxX,p.f_82479_);maxY=Math.max(maxY,p.f_82480_);maxZ=Math.max(maxZ,p.f_82481_);}
            out[part]=new AABB(minX,minY,minZ,maxX,maxY,maxZ).m_82400_(0.06);
        }
        return out;
    }
    /** Transform for a surface attachment given in quarter turns. */
    public static Vec3 transform(Vec3 local, float visualYaw, int attachment) {
        return transform(local, visualYaw, attachment * 90f);
    }
    /** Rotates onto the attached surface by the given angle in degrees, then by yaw, and scales. */
    public static Vec3 transform(Vec3 local, float visualYaw, float surfaceDegrees) {
        double rad=Math.toRadians(surfaceDegrees), cos=Math.cos(rad), sin=Math.sin(rad);
        // Tilts about the x axis around height 3.5 by the surface angle; attachment 1 gives 90
        // degrees.
        Vec3 wall=new Vec3(local.f_82479_, (local.f_82480_-3.5)*cos-local.f_82481_*sin+3.5, (local.f_82480_-3.5)*sin+local.f_82481_*cos);
        rad=Math.toRadians(180-visualYaw); cos=Math.cos(rad); sin=Math.sin(rad);
        // Then rotates about y by 180 minus the yaw and scales by 0.75.
        return new Vec3(wall.f_82479_*cos+wall.f_82481_*sin, wall.f_82480_, wall.f_82481_*cos-wall.f_82479_*sin).m_82490_(.75);
    }
    private PoseLibrary() {}

    private static Map<String, Clip> load() {
        try (InputStream in = PoseLibrary.class.getResourceAsStream("/data/mhr/khezu/poses.json")) {
            if (in == null) throw new IllegalStateException("Missing rig hit volumes");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Clip> clips = new HashMap<>(); Gson gson=new Gson();
            // Each top-level key is a pose name whose object holds boxes indexed by frame, part
            // and six values, plus a loop flag.
            for (Map.Entry<String, JsonElement> e:root.entrySet()){ JsonObject o=e.getValue().getAsJsonObject();
                clips.put(e.getKey(), new Clip(gson.fromJson(o.get("boxes"), float[][][].class), o.get("loop").getAsBoolean())); }
            return Map.copyOf(clips);
        } catch (Exception ex) { throw new IllegalStateException("Cannot load animated hit volumes", ex); }
    }
    private static final class Exported { private static final Map<String,Clip> CLIPS=load(); }
    private record Clip(float[][][] boxes, boolean loop) {}
}
