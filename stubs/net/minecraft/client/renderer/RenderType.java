// Stand-in for the host's net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // The state, buffer size and flags are dropped here, so setup and clear do nothing; the
        // host applies the composite state and batches by these values.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {}) {};
    }

    /**
     * Every factory builds its type here with the entity format and quads, even the line and
     * lightning types, which have their own formats in the host; each call makes a new type, and
     * the texture is ignored.
     */
    private static RenderType entity(String name) {
        return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                CompositeState.m_110628_().m_110691_(true));
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return entity("entity_solid");
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return entity("entity_cutout");
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return entity("entity_cutout_no_cull_z_offset");
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent");
    }

    public static RenderType m_110491_(ResourceLocation texture) {
        return entity("entity_no_outline");
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return entity("entity_translucent_emissive");
    }

    public static RenderType m_110504_() {
        return entity("lines");
    }

    public static RenderType m_110502_() {
        return entity("lightning");
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    protected static final class CompositeState {
        private CompositeState() {
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            public CompositeStateBuilder m_173290_(EmptyTextureStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110669_(LayeringStateShard shard) {
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) {
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
