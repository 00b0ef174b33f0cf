/*
 * Collects entity quad vertices straight into a reusable direct buffer in a 36-byte layout and
 * uploads them to a BufferBuilder with one putBulkData call at end. When any fast-path condition
 * fails in begin, each vertex is instead forwarded to the caller's consumer. Calls must go begin,
 * then any vertex or face-then-point calls, then end; begin throws if the previous batch was not
 * ended. face stores attributes that later point calls reuse.
 */
package dev.mhr.client;

import static org.lwjgl.system.MemoryUtil.memPutByte;
import static org.lwjgl.system.MemoryUtil.memPutFloat;
import static org.lwjgl.system.MemoryUtil.memPutInt;
import static org.lwjgl.system.MemoryUtil.memPutShort;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferVertexConsumer;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.ModList;

import org.lwjgl.system.MemoryUtil;

public final class EntityVertexBatch {
    /**
     * Layout: position floats at 0, color bytes at 12, uv floats at 16, overlay shorts at 24,
     * light shorts at 28, normal bytes at 32, padding at 35.
     */
    private static final int STRIDE = 36;
    /**
     * Caps a batch at 4194304 / 36 = 116508 whole vertices.
     */
    private static final int MAX_BYTES = 4194304;
    private static final boolean SHADER_VERTEX_PIPELINE = hasShaderVertexPipeline();

    /**
     * Reused across batches and only ever grown.
     */
    private ByteBuffer data;
    /**
     * Non-null exactly between begin and end.
     */
    private VertexConsumer fallback;
    /**
     * Non-null only while the bulk path is active.
     */
    private BufferBuilder builder;
    private long address;
    private int used;
    private int limit;
    private float faceR;
    private float faceG;
    private float faceB;
    private float faceA;
    private float faceNx;
    private float faceNy;
    private float faceNz;
    private int faceOverlay;
    private int faceLight;
    private int faceColor;
    private int faceNormal;

    public static boolean shaderVertexPipeline() {
        return SHADER_VERTEX_PIPELINE;
    }

    public void begin(VertexConsumer consumer, RenderType type, int maxVertices) {
        if (fallback != null) throw new IllegalStateException("Unfinished entity batch");
        fallback = consumer;
        long bytes = (long) maxVertices * STRIDE;
        // An exact-class check rejects BufferBuilder subclasses; a non-positive size (zero or
        // negative maxVertices) also falls back. Example: 1000 vertices need 36000 bytes.
        if (SHADER_VERTEX_PIPELINE || consumer.getClass() != BufferBuilder.class
            || type.m_110508_() != DefaultVertexFormat.f_85812_
            || type.m_110508_().m_86020_() != STRIDE
            || type.m_173186_() != VertexFormat.Mode.QUADS
            || bytes <= 0L || bytes > MAX_BYTES) return;
        if (data == null || data.capacity() < bytes) {
            data = ByteBuffer.allocateDirect((int) bytes).order(ByteOrder.nativeOrder());
        }
        data.clear();
        builder = (BufferBuilder) consumer;
        address = MemoryUtil.memAddress(data);
        used = 0;
        limit = (int) bytes;
    }

    private static boolean hasShaderVertexPipeline() {
        // With a shader mod present, vertices go through the regular consumer instead of the bulk upload.
        if (ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris")) return true;

        for (String name : new String[] {
            "net.irisshaders.iris.api.v0.IrisApi",
            "net.coderbot.iris.api.v0.IrisApi",
            "net.optifine.shaders.Shaders"
        }) {
            // Loading with initialize false checks for the class without running its static
            // initializer.
            try {
                Class.forName(name, false, EntityVertexBatch.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException ignored) {
                // Try the next known shader mod.
            } catch (LinkageError presentButUnavailable) {
                // The class exists even though it failed to link.
                return true;
            }
        }
        return false;
    }

    /**
     * Colors scale by 255 and cast to byte, so 1.0 stores 0xFF; overlay and light are split into
     * low and high 16-bit halves.
     */
    public void vertex(float x, float y, float z, float r, float g, float b, float a,
        float u, float v, int overlay, int light, float nx, float ny, float nz) {
        if (builder == null) {
            fallback.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
            return;
        }
        // Throws once fewer than 36 bytes remain, before writing anything.
        if (used > limit - STRIDE) throw new IllegalStateException("Entity batch capacity exceeded");
        long ptr = address + used;
        used += STRIDE;
        memPutFloat(ptr, x); memPutFloat(ptr + 4, y); memPutFloat(ptr + 8, z);
        memPutByte(ptr + 12, (byte) (r * 255.0F)); memPutByte(ptr + 13, (byte) (g * 255.0F));
        memPutByte(ptr + 14, (byte) (b * 255.0F)); memPutByte(ptr + 15, (byte) (a * 255.0F));
        memPutFloat(ptr + 16, u); memPutFloat(ptr + 20, v);
        memPutShort(ptr + 24, (short) overlay); memPutShort(ptr + 26, (short) (overlay >> 16));
        memPutShort(ptr + 28, (short) light); memPutShort(ptr + 30, (short) (light >> 16));
        memPutByte(ptr + 32, BufferVertexConsumer.m_85774_(nx));
        memPutByte(ptr + 33, BufferVertexConsumer.m_85774_(ny));
        memPutByte(ptr + 34, BufferVertexConsumer.m_85774_(nz));
        memPutByte(ptr + 35, (byte) 0);
    }

    /**
     * Packed color and normal are only built on the bulk path; the fallback reads the raw fields.
     */
    public void face(float r, float g, float b, float a, int overlay, int light,
        float nx, float ny, float nz) {
        faceR = r; faceG = g; faceB = b; faceA = a;
        faceOverlay = overlay; faceLight = light;
        faceNx = nx; faceNy = ny; faceNz = nz;
        if (builder != null) {
            faceColor = packed((byte) (r * 255f), (byte) (g * 255f), (byte) (b * 255f),
                (byte) (a * 255f));
            faceNormal = packed(BufferVertexConsumer.m_85774_(nx), BufferVertexConsumer.m_85774_(ny),
                BufferVertexConsumer.m_85774_(nz), (byte) 0);
        }
    }

    /**
     * Orders the bytes so that memPutInt, which writes in native order, puts a, b, c, d in rising
     * address order on either byte order.
     */
    private static int packed(byte a, byte b, byte c, byte d) {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
            ? (a & 255) | ((b & 255) << 8) | ((c & 255) << 16) | ((d & 255) << 24)
            : ((a & 255) << 24) | ((b & 255) << 16) | ((c & 255) << 8) | (d & 255);
    }

    /**
     * Same layout as vertex, but color and normal come as the single ints prepared by face.
     */
    public void point(float x, float y, float z, float u, float v) {
        if (builder == null) {
            fallback.m_5954_(x, y, z, faceR, faceG, faceB, faceA, u, v, faceOverlay, faceLight,
                faceNx, faceNy, faceNz);
            return;
        }
        if (used > limit - STRIDE) throw new IllegalStateException("Entity batch capacity exceeded");
        long ptr = address + used;
        used += STRIDE;
        memPutFloat(ptr, x); memPutFloat(ptr + 4, y); memPutFloat(ptr + 8, z);
        memPutInt(ptr + 12, faceColor); memPutFloat(ptr + 16, u); memPutFloat(ptr + 20, v);
        memPutShort(ptr + 24, (short) faceOverlay); memPutShort(ptr + 26, (short) (faceOverlay >> 16));
        memPutShort(ptr + 28, (short) faceLight); memPutShort(ptr + 30, (short) (faceLight >> 16));
        memPutInt(ptr + 32, faceNormal);
    }

    public void end() {
        // The finally block clears the batch even if the upload throws, so begin can run again.
        try {
            if (builder != null && used > 0) {
                data.position(0).limit(used);
                builder.putBulkData(data);
            }
        } finally {
            builder = null;
            fallback = null;
        }
    }
}
