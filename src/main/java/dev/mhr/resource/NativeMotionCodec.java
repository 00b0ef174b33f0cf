/*
 * Loads skeletal motion clips from classpath resources, preferring a gzipped binary clip and
 * falling back to gzipped JSON mapped directly onto the same records. The binary decoder reads a
 * header, a bone table and per-bone channel tracks, rejecting malformed data with IOException, and
 * read wraps any failure in IllegalStateException. Track values may be raw, 16-bit quantized or
 * smallest-three quaternions; version 2 adds sparse keys filled by interpolation, and version 3
 * stores data as XOR-delta byte lanes.
 */
package dev.mhr.resource;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.joml.Quaternionf;

/** Binary motion decoder with endpoint and structural validation. */
public final class NativeMotionCodec {
    public record Motion(String name, float frames, Bone[] bones, Map<String, Channels> tracks) { }
    public record Bone(String name, int parent, float[] pos, float[] rot) { }
    public record Channels(Track pos, Track rot, Track scl) { }
    public record Track(float[] times, float[][] values) { }

    private NativeMotionCodec() { }

    /** Read the packed binary payload, falling back to the gzipped JSON resource. */
    public static Motion read(Class<?> owner, String name) {
        // name must end in .json.gz, whose suffix is swapped for .mclip, so walk.json.gz becomes
        // walk.mclip; a name shorter than the suffix fails here, outside the try.
        String packed = name.substring(0, name.length() - ".json.gz".length()) + ".mclip";
        InputStream in = owner.getResourceAsStream(packed);
        try {
            // The JSON fallback is used only when the packed resource is absent; a packed resource
            // that fails to decode is reported, not skipped.
            if (in != null) {
                try (var data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
                    return decode(data);
                }
            }
            // A missing JSON resource raises NullPointerException carrying the name, wrapped
            // below; Gson fills the records directly, so none of decode's checks run on this path.
            try (InputStream raw = Objects.requireNonNull(owner.getResourceAsStream(name), name);
                 GZIPInputStream gz = new GZIPInputStream(raw);
                 InputStreamReader r = new InputStreamReader(gz, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(r, Motion.class);
            }
        } catch (IOException | RuntimeException e) {
            // The message names the packed path even when the failure came from the JSON fallback.
            throw new IllegalStateException("Cannot read native motion " + packed, e);
        }
    }

    public static Motion decode(DataInputStream in) throws IOException {
        // The stream must begin with the fixed four-byte tag followed by a version from 1 to 3.
        if (in.readInt() != 0x4D484D31) throw new IOException("Unsupported native-motion codec");
        int version = in.readUnsignedByte();
        if (version < 1 || version > 3) throw new IOException("Unsupported native-motion version");
        // These 32 bytes are skipped; only their presence is checked.
        if (in.readNBytes(32).length != 32) throw new EOFException("Missing source identity");
        String name = string(in); float frames = finite(in.readFloat());
        int boneCount = in.readUnsignedShort();
        // A header needs 1 to 4096 bones and a non-negative frame count; finite has already
        // rejected NaN and infinities.
        if (boneCount == 0 || boneCount > 4096 || frames < 0) throw new IOException("Invalid motion header");
        Bone[] bones = new Bone[boneCount];
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < boneCount; i++) {
            String bone = string(in); int parent = in.readInt();
            // Bone names must be unique, and parent must be -1 or another bone's index within
            // range.
            if (!seen.add(bone) || parent < -1 || parent >= boneCount || parent == i)
                throw new IOException("Invalid source bone");
            // Each bone carries a three-float rest position and a four-float rest rotation.
            bones[i] = new Bone(bone, parent, floats(in, 3), floats(in, 4));
        }
        int tracks = in.readUnsignedShort(); if (tracks > 4096) throw new IOException("Too many motion tracks");
        // A key budget shared by all tracks: each track subtracts keys times (width + 1), so 100
        // position keys cost 400 and 100 rotation keys 500, and going below zero rejects the clip.
        long[] sourceKeys = { 4_000_000L };
        Map<String, Channels> out = new LinkedHashMap<>();
        for (int i = 0; i < tracks; i++) {
            String bone = string(in); int mask = in.readUnsignedByte();
            // The low three mask bits select position, rotation and scale in that order; any other
            // bit, or a track for a bone not in the table, is rejected.
            if ((mask & ~0x07) != 0 || !seen.contains(bone)) throw new IOException("Invalid motion channels");
            Channels c = new Channels(
                    (mask & 1) == 0 ? null : track(in, 3, false, sourceKeys, version),
                    (mask & 2) == 0 ? null : track(in, 4, true, sourceKeys, version),
                    (mask & 4) == 0 ? null : track(in, 3, false, sourceKeys, version));
            if (out.put(bone, c) != null) throw new IOException("Duplicate motion track");
        }
        if (in.read() != -1) throw new IOException("Trailing native-motion bytes");
        return new Motion(name, frames, bones, Collections.unmodifiableMap(out));
    }

    private static final double BOUND = 1.0 / Math.sqrt(2.0);

    private static Track track(DataInputStream in, int width, boolean quat, long[] sourceKeys, int version)
            throws IOException {
        int keys = in.readInt();
        // The count is limited to 1..1,000,000 and charged against the shared budget before any
        // key data is read.
        if (keys < 1 || keys > 1_000_000 || (sourceKeys[0] -= (long) keys * (width + 1)) < 0)
            throw new IOException("Invalid motion key count");
        // Version 3 reads times from a lane block of 4-byte rows; other versions read plain
        // floats.
        float[] times = version == 3 ? floats(laneBlock(in, keys, 4), keys) : floats(in, keys);
        // Times must strictly increase, which also keeps the interpolation denominator below
        // nonzero.
        for (int i = 1; i < keys; i++) if (times[i] <= times[i - 1]) throw new IOException("Unordered motion keys");
        // Only version 2 carries an explicit stored-key count and index list; versions 1 and 3
        // store every key, with stored[i] = i.
        int mode = in.readUnsignedByte(); int storage = version == 2 ? in.readInt() : keys;
        if (storage < 1 || storage > keys) throw new IOException("Invalid sparse key count");
        int[] stored = new int[storage];
        for (int i = 0; i < storage; i++) {
            stored[i] = version == 2 ? in.readInt() : i;
            if (stored[i] < 0 || stored[i] >= keys || (i > 0 && stored[i] <= stored[i - 1]))
                throw new IOException("Invalid sparse key index");
        }
        // Stored indices must strictly increase and include the first and last key, so every frame
        // lies between two stored keys; with 5 keys, stored {0, 2, 4} is valid.
        if (stored[0] != 0 || stored[storage - 1] != keys - 1) throw new IOException("Sparse endpoints missing");
        float[][] values = new float[storage][width];
        // Mode 0 is raw floats, mode 1 is quantized and allowed only for non-rotation tracks, and
        // mode 2 is a packed quaternion allowed only for rotation; any other pairing throws.
        if (mode == 0) {
            // In version 3 storage always equals keys, so sizing the lane block by keys matches
            // the rows read.
            DataInputStream block = version == 3 ? laneBlock(in, keys, width * 4) : in;
            for (float[] row : values) for (int i = 0; i < width; i++) row[i] = finite(block.readFloat());
        } else if (mode == 1 && !quat) {
            float[] base = floats(in, width), scale = floats(in, width);
            for (float s : scale) if (s < 0) throw new IOException("Negative quantization span");
            DataInputStream block = version == 3 ? laneBlock(in, keys, width * 2) : in;
            for (float[] row : values) for (int i = 0; i < width; i++)
                row[i] = finite((float) (base[i] + (double) block.readUnsignedShort() * scale[i] / 65535.0));
        } else if (mode == 2 && quat) {
            DataInputStream block = version == 3 ? laneBlock(in, keys, 7) : in;
            for (float[] row : values) {
                // Each row is one byte naming the omitted component followed by three unsigned
                // shorts, seven bytes, matching the lane width above.
                int omitted = block.readUnsignedByte(); double sum = 0.0;
                if (omitted > 3) throw new IOException("Invalid quaternion component");
                for (int i = 0; i < 4; i++) if (i != omitted) {
                    // Maps 0..65535 linearly onto -BOUND..BOUND, so 0 gives about -0.7071 and
                    // 65535 about 0.7071.
                    double v = block.readUnsignedShort() * (2 * BOUND / 65535.0) - BOUND;
                    row[i] = (float) v; sum += v * v;
                }
                // The omitted component is rebuilt as the non-negative root of one minus the
                // others' squares, clamped at zero against rounding.
                row[omitted] = (float) Math.sqrt(Math.max(0.0, 1.0 - sum));
            }
        } else throw new IOException("Invalid motion track encoding");
        if (storage != keys) {
            float[][] dense = new float[keys][width];
            // Each span between consecutive stored keys is filled using a, the time fraction
            // between them: stored keys at times 0 and 2 with a frame at time 1 give a = 0.5;
            // rotations slerp between normalized quaternions, other channels interpolate linearly.
            for (int s = 0; s + 1 < storage; s++) for (int f = stored[s]; f <= stored[s + 1]; f++) {
                float a = (times[f] - times[stored[s]]) / (times[stored[s + 1]] - times[stored[s]]);
                if (quat) {
                    Quaternionf q0 = new Quaternionf(values[s][0], values[s][1], values[s][2], values[s][3]).normalize();
                    Quaternionf q1 = new Quaternionf(values[s + 1][0], values[s + 1][1], values[s + 1][2], values[s + 1][3]).normalize();
                    Quaternionf q = q0.slerp(q1, a).normalize(); dense[f] = new float[] { q.x, q.y, q.z, q.w };
                } else for (int i = 0; i < width; i++)
                    dense[f][i] = values[s][i] + (values[s + 1][i] - values[s][i]) * a;
            }
            // Stored rows then replace the interpolated values at their own frames, including span
            // endpoints written by two adjacent spans.
            for (int i = 0; i < storage; i++) dense[stored[i]] = values[i];
            values = dense;
        }
        return new Track(times, values);
    }
    private static DataInputStream laneBlock(DataInputStream in, int rows, int width) throws IOException {
        // The block holds rows * width bytes; each lane is one byte column across all rows, stored
        // as XOR deltas from the previous row, so the running XOR restores it: encoded 3 then 1 in
        // a lane decode to 3 then 2.
        byte[] buffer = new byte[rows * width];
        for (int lane = 0; lane < width; lane++) {
            int value = 0;
            for (int row = 0; row < rows; row++) {
                value ^= in.readUnsignedByte(); buffer[row * width + lane] = (byte) value;
            }
        }
        return new DataInputStream(new ByteArrayInputStream(buffer));
    }
    private static String string(DataInputStream in) throws IOException {
        // Strings are an unsigned 16-bit length followed by that many UTF-8 bytes; a short read
        // throws EOFException.
        int n = in.readUnsignedShort(); byte[] b = in.readNBytes(n);
        if (b.length != n) throw new EOFException("Truncated native-motion string");
        return new String(b, StandardCharsets.UTF_8);
    }
    private static float[] floats(DataInputStream in, int width) throws IOException {
        float[] out = new float[width]; for (int i = 0; i < width; i++) out[i] = finite(in.readFloat()); return out;
    }
    private static float finite(float v) throws IOException {
        if (!Float.isFinite(v)) throw new IOException("Nonfinite motion value"); return v;
    }
}
