/*
 * Decodes a gzip-compressed binary animation clip into a JsonObject with duration_ticks, loop,
 * tracks and root. read checks a fixed header, reads the tracks and the root key array, and
 * rejects trailing bytes, while array decodes each key block. Both share a budget that caps the
 * total number of keys, and malformed input of any kind ends in an IOException.
 */
package dev.mhr.creature.barroth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class BarrothPackedClips {
    private BarrothPackedClips() {
    }

    /**
     * Layout: header int, version byte 1, float duration, loop byte 0 or 1, track count up to
     * 4096; each track has a length-prefixed UTF-8 name, a channel mask byte and one key array per
     * set bit; then the root array.
     */
    public static JsonObject read(InputStream raw) throws IOException {
        try (var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readInt() != 0x42524331 || in.readUnsignedByte() != 1) {
                throw new IOException("Unsupported Barroth clip");
            }
            var data = new JsonObject();
            data.addProperty("duration_ticks", finite(in.readFloat()));
            int loop = in.readUnsignedByte();
            if (loop > 1) {
                throw new IOException("Invalid loop flag");
            }
            data.addProperty("loop", loop == 1);
            int count = in.readUnsignedShort();
            if (count > 4096) {
                throw new IOException("Too many tracks");
            }
            var gson = new Gson();
            var tracks = new JsonObject();
            // A one-element array lets array() decrement a shared counter; it counts floats at 4
            // per key, so all arrays together hold at most 1,000,000 keys.
            var budget = new long[] {4_000_000};
            for (int i = 0; i < count; i++) {
                int length = in.readUnsignedShort();
                // readNBytes returns fewer bytes at end of stream instead of throwing, hence the
                // length check.
                var nameBytes = in.readNBytes(length);
                if (nameBytes.length != length) {
                    throw new EOFException();
                }
                String name = new String(nameBytes, StandardCharsets.UTF_8);
                int mask = in.readUnsignedByte();
                if (mask > 7) {
                    throw new IOException("Invalid channels");
                }
                var channels = new JsonObject();
                // Bit k selects the k-th name, e.g. mask 5 reads a position array and then a scale
                // array.
                for (int k = 0; k < 3; k++) {
                    if ((mask & 1 << k) != 0) {
                        channels.add(new String[] {"position", "rotation", "scale"}[k],
                                gson.toJsonTree(array(in, budget)));
                    }
                }
                if (tracks.has(name)) {
                    throw new IOException("Duplicate bone");
                }
                tracks.add(name, channels);
            }
            data.add("tracks", tracks);
            data.add("root", gson.toJsonTree(array(in, budget)));
            if (in.read() != -1) {
                throw new IOException("Trailing Barroth data");
            }
            return data;
        }
    }

    /**
     * Keys are stored byte-planar: lane k holds byte k of every 16-byte row, so with count 2 the
     * first two bytes are byte 0 of rows 0 and 1; the rows are reassembled and each row is read as
     * four big-endian floats.
     */
    private static float[][] array(DataInputStream in, long[] budget) throws IOException {
        int count = in.readInt();
        // count * 4L is computed as a long, and 1,000,000 keys give 16,000,000 bytes below, which
        // fits in an int.
        if (count < 1 || count > 1_000_000 || (budget[0] -= count * 4L) < 0) {
            throw new IOException("Invalid Barroth keys");
        }
        var bytes = new byte[count * 16];
        for (int lane = 0; lane < 16; lane++) {
            for (int row = 0; row < count; row++) {
                bytes[row * 16 + lane] = in.readByte();
            }
        }
        var packed = new DataInputStream(new ByteArrayInputStream(bytes));
        float[][] result = new float[count][4];
        for (float[] row : result) {
            for (int k = 0; k < 4; k++) {
                row[k] = finite(packed.readFloat());
            }
        }
        return result;
    }

    /**
     * Rejects NaN and both infinities, so every value in the JsonObject is finite.
     */
    private static float finite(float value) throws IOException {
        if (!Float.isFinite(value)) {
            throw new IOException("Nonfinite Barroth value");
        }
        return value;
    }
}
