// Stand-in for the host's com.mojang.blaze3d.pipeline.TextureTarget.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        // Unlike the real TextureTarget, which hands useDepth to RenderTarget, this stub ignores
        // it.
        m_83941_(width, height, clearError);
    }
}
