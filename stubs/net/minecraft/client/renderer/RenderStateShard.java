// Stand-in for the host's net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * The named shards built here set up and clear nothing, whereas the host's shards set and reset
 * the matching render state (shader, texture, blending, depth test, culling, write mask, lightmap,
 * overlay, polygon offset).
 */
public abstract class RenderStateShard {
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard f_173073_ = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(() -> null);
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency");
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=");
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering");

    private final Runnable setupState;
    private final Runnable clearState;

    /**
     * The name is dropped in this stub, where the host keeps it for the shard's text form.
     */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        setupState.run();
    }

    public void m_110188_() {
        clearState.run();
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * The shader supplier is ignored in this stub, unlike the host, which makes the supplied
         * shader current on setup.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> {}, () -> {});
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> {}, () -> {});
        }
    }

    public static class MultiTextureStateShard extends EmptyTextureStateShard {
        MultiTextureStateShard() {
            super(() -> {}, () -> {});
        }

        public static Builder m_173127_() {
            return new Builder();
        }

        public static final class Builder {
            public Builder m_173132_(ResourceLocation texture, boolean blur, boolean mipmap) {
                return this;
            }

            public MultiTextureStateShard m_173131_() {
                return new MultiTextureStateShard();
            }
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) {
            super("depth_test", () -> {}, () -> {});
        }
    }

    public static class BooleanStateShard extends RenderStateShard {
        public BooleanStateShard(String name, boolean enabled) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", overlay);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask_state", () -> {}, () -> {});
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }
}
