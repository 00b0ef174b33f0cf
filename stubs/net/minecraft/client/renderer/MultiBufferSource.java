// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder, Map.of());
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
        return new BufferSource(builder, fixed);
    }

    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        private final Map<RenderType, BufferBuilder> fixed;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
            this.builder = builder;
            this.fixed = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return fixed.getOrDefault(type, builder);
        }

        /**
         * Empty in this stub, so nothing is ever drawn or cleared, whereas in the host this ends
         * every pending batch and draws it.
         */
        public void m_109911_() {
        }

        public void m_109912_(RenderType type) {
        }
    }
}
