package dev.mhr.creature.arzuros;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.Skeleton;
import dev.mhr.resource.NativeMotionCodec;

import java.io.StringReader;
import java.util.Map;

import org.joml.Vector3f;

final class ArzurosPackedClips {
    static JsonObject data(String resource, float ticks, boolean loop, JsonArray events) {
        // The 6-character .mclip suffix is swapped for .json.gz, e.g. state-clips/roar.mclip reads
        // /data/mhr/arzuros/state-clips/roar.json.gz.
        if (!resource.startsWith("state-clips/") || !resource.endsWith(".mclip") || resource.contains(".."))
            throw new IllegalArgumentException("Invalid Arzuros packed resource");
        NativeMotionCodec.Motion motion = NativeMotionCodec.read(ArzurosPackedClips.class,
                "/data/mhr/arzuros/" + resource.substring(0, resource.length() - 6) + ".json.gz");
        // Frames must equal three per tick within .0001, e.g. 90 frames for a 30-tick clip.
        if (motion.bones().length != ArzurosAssets.SKELETON.size() || Math.abs(motion.frames() / 3F - ticks) > .0001f)
            throw new IllegalArgumentException("Arzuros packed skeleton/time mismatch");
        Gson gson = new Gson();
        JsonObject data = new JsonObject(); data.addProperty("schema", 1);
        data.addProperty("skeleton", ArzurosAssets.SKELETON.id());
        data.addProperty("duration_ticks", ticks); data.addProperty("loop", loop);
        JsonObject tracks = new JsonObject();
        // Bones must match the skeleton index for index in name, parent and offset within .00001,
        // so tracks map onto skeleton bones by position.
        for (int index = 0; index < motion.bones().length; index++) {
            NativeMotionCodec.Bone source = motion.bones()[index]; Skeleton.Bone target = ArzurosAssets.SKELETON.bone(index);
            if (!source.name().equals(target.name()) || source.parent() != target.parent()
                    || target.offset().distance(new Vector3f(source.pos())) > .00001f) { throw new IllegalArgumentException("Arzuros packed bind pose mismatch"); }
        }
        for (Map.Entry<String, NativeMotionCodec.Channels> entry : motion.tracks().entrySet()) {
            // Scale channels are rejected; a Root position channel becomes root_motion, and bones
            // left with no rotation or translation are omitted from tracks.
            NativeMotionCodec.Channels channels = entry.getValue(); if (channels.scl() != null) throw new IllegalArgumentException("Unadapted Arzuros scale channel");
            JsonObject track = new JsonObject();
            if (channels.rot() != null) track.add("rotations", gson.toJsonTree(values(channels.rot(), motion.frames())));
            if (channels.pos() != null) {
                float[][] values = values(channels.pos(), motion.frames());
                if (entry.getKey().equals("Root")) data.add("root_motion", gson.toJsonTree(values));
                else track.add("translations", gson.toJsonTree(values));
            }
            if (track.size() > 0) tracks.add(entry.getKey(), track);
        }
        data.add("tracks", tracks); data.add("events", events); return data;
    }

    /**
     * Requires exactly one key per integer frame from 0 to end, with one value per key, and
     * returns the values array unchanged.
     */
    private static float[][] values(NativeMotionCodec.Track track, float end) {
        if (track.times().length != (int) end + 1 || track.times().length != track.values().length)
            throw new IllegalArgumentException("Arzuros packed source frames were removed");
        for (int index = 0; index < track.times().length; index++) if (track.times()[index] != index)
            throw new IllegalArgumentException("Arzuros packed source timing changed");
        return track.values();
    }

    static MotionClip read(String resource, float ticks, boolean loop, JsonArray events) {
        return new MotionClip(ArzurosAssets.SKELETON,
                new StringReader(data(resource, ticks, loop, events).toString()));
    }

    private ArzurosPackedClips() {}
}
