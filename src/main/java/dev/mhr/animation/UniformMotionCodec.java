/*
 * Loads a motion clip for a skeleton from a packed resource named after the JSON path, falling
 * back to parsing the JSON when that resource is absent. The decoder checks the header and the
 * skeleton id, reads one or two channels for each bone, a root track and named events, and rejects
 * any trailing byte. A single float budget is shared across every array read. Version 2 arrays
 * hold only key frames, which are expanded to every frame by slerp for four-component rows and by
 * linear blending otherwise.
 */
package dev.mhr.animation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.joml.Quaternionf;

/**
 * Reads packed uniform motion clips, falling back to the JSON source when no
 * packed resource exists. Sparse keys are expanded back to every frame.
 */
public final class UniformMotionCodec {
    private UniformMotionCodec() {}

    public static MotionClip read(Skeleton skeleton, Class<?> owner, String path) {
        if (!path.endsWith(".json") && !path.endsWith(".json.gz")) throw new IllegalArgumentException("Uniform clip path");
        // Strips ".json.gz" (8 chars) or ".json" (5): "clips/walk.json.gz" becomes
        // "clips/walk.uclip".
        String name = path.substring(0, path.length() - (path.endsWith(".gz") ? 8 : 5)) + ".uclip";
        try (InputStream base = owner.getResourceAsStream(name)) {
            if (base != null) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(base)))) {
                    return decode(skeleton, in);
                }
            }
            // When neither resource exists, the null check throws; the catch below wraps that as
            // well.
            try (InputStream raw = Objects.requireNonNull(owner.getResourceAsStream(path), path);
                 InputStream json = path.endsWith(".gz") ? new GZIPInputStream(raw) : raw;
                 InputStreamReader reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
                return new MotionClip(skeleton, reader);
            }
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Cannot read uniform motion " + name, ex);
        }
    }

    public static MotionClip decode(Skeleton skeleton, DataInputStream in) throws IOException {
        // The leading int must equal the fixed codec tag, read big-endian.
        if (in.readInt() != 0x4D554331) throw new IOException("Unsupported uniform-motion codec");
        int version = in.readUnsignedByte();
        if (version != 1 && version != 2) throw new IOException("Unsupported uniform-motion version");
        // The 32 identity bytes are skipped; only their presence is checked.
        if (in.readNBytes(32).length != 32) throw new java.io.EOFException("Missing source identity");
        if (!string(in).equals(skeleton.id())) throw new IOException("Uniform clip skeleton mismatch");
        float duration = finite(in.readFloat()); int flags = in.readUnsignedByte();
        // Only flag values 0 and 1 are accepted; the value is passed on as a boolean.
        if (duration <= 0F || flags > 1) throw new IOException("Invalid uniform clip header");
        int tracks = in.readUnsignedShort();
        if (tracks > 4096) throw new IOException("Too many uniform tracks");
        Map<String, float[][][]> out = new LinkedHashMap<>();
        // A one-element array lets array() charge every track against one budget of 4,000,000
        // floats. One 1,000,000-frame four-component track uses all of it, and any later array
        // fails.
        long[] dense = {4_000_000};
        for (int i = 0; i < tracks; i++) {
            String bone = string(in); int mask = in.readUnsignedByte();
            if (mask < 1 || mask > 3) throw new IOException("Invalid uniform channels");
            // Bit 1 selects the four-component channel (slot 0) and bit 2 the three-component
            // channel (slot 1); an absent channel stays null.
            float[][][] channels = {(mask & 1) == 0 ? null : array(in, 4, dense, version), (mask & 2) == 0 ? null : array(in, 3, dense, version)};
            // The map keeps file order, and a bone named twice is rejected.
            if (out.put(bone, channels) != null) throw new IOException("Duplicate uniform track");
        }
        float[][] root = array(in, 3, dense, version); int marks = in.readUnsignedShort(); ArrayList<MotionClip.Event> events = new ArrayList<>();
        for (int i = 0; i < marks; i++) events.add(new MotionClip.Event(finite(in.readFloat()), string(in)));
        if (in.read() != -1) throw new IOException("Trailing uniform-motion bytes");
        return new MotionClip(skeleton, duration, flags == 1, out, root, events);
    }

    private static float[][] array(DataInputStream in, int components, long[] dense, int version) throws IOException {
        // The budget is charged as a long before allocating, so huge counts cannot overflow and
        // fail before any memory is taken.
        int count = in.readInt(); if (count < 2 || count > 1_000_000 || (dense[0] -= (long) count * components) < 0) throw new IOException("Invalid uniform sample count");
        if (version == 1) {
            float[][] values = new float[count][components];
            for (float[] row : values) for (int c = 0; c < components; c++) row[c] = finite(in.readFloat());
            return values;
        }
        // Version 2 lists strictly increasing key frame indices, starting at 0 and ending at count
        // - 1, so every frame falls between two keys.
        int keys = in.readInt();
        if (keys < 2 || keys > count) throw new IOException("Invalid sparse uniform keys");
        int[] index = new int[keys];
        for (int i = 0; i < keys; i++) {
            index[i] = in.readInt();
            if (index[i] < 0 || index[i] >= count || (i > 0 && index[i] <= index[i - 1])) throw new IOException("Invalid sparse uniform index");
        }
        if (index[0] != 0 || index[keys - 1] != count - 1) throw new IOException("Missing sparse uniform endpoint");

        // Key bytes are stored lane-major: byte n of every key, then byte n + 1.
        int width = components * Float.BYTES;
        // Writes each byte back into key-major position, so each row reads as consecutive
        // big-endian floats. For three components the width is 12.
        byte[] interleaved = new byte[keys * width];
        for (int lane = 0; lane < width; lane++) {
            for (int sample = 0; sample < keys; sample++) interleaved[sample * width + lane] = in.readByte();
        }
        DataInputStream lanes = new DataInputStream(new java.io.ByteArrayInputStream(interleaved));
        float[][] sparse = new float[keys][components];
        for (float[] row : sparse) for (int c = 0; c < components; c++) row[c] = finite(lanes.readFloat());
        if (keys == count) return sparse;
        float[][] values = new float[count][components];
        // Fills every frame from one key through the next inclusive. With keys at 0 and 4, frame 1
        // gets u = 0.25; shared end frames are written twice.
        for (int line = 0; line + 1 < keys; line++) {
            for (int frame = index[line]; frame <= index[line + 1]; frame++) {
                float u = (frame - index[line]) / (float) (index[line + 1] - index[line]);
                if (components == 4) {
                    Quaternionf a = new Quaternionf(sparse[line][0], sparse[line][1], sparse[line][2], sparse[line][3]).normalize();
                    Quaternionf b = new Quaternionf(sparse[line + 1][0], sparse[line + 1][1], sparse[line + 1][2], sparse[line + 1][3])
                            .normalize();
                    Quaternionf q = a.slerp(b, u).normalize();
                    values[frame] = new float[]{q.x, q.y, q.z, q.w};
                } else for (int c = 0; c < components; c++)
                    values[frame][c] = sparse[line][c] + (sparse[line + 1][c] - sparse[line][c]) * u;
            }
        }
        // Puts the stored key rows back, replacing the normalized or interpolated copies at key
        // frames.
        for (int i = 0; i < keys; i++) values[index[i]] = sparse[i];
        return values;
    }

    private static float finite(float value) throws IOException {
        if (!Float.isFinite(value)) throw new IOException("Nonfinite uniform sample");
        return value;
    }

    private static String string(DataInputStream in) throws IOException {
        // An unsigned-short length prefix, then that many UTF-8 bytes; a short read fails as end
        // of stream.
        int bytes = in.readUnsignedShort(); byte[] data = in.readNBytes(bytes);
        if (data.length != bytes) throw new java.io.EOFException("Truncated uniform string");
        return new String(data, StandardCharsets.UTF_8);
    }
}
