// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83920_;
    protected int colorTexture;

    /**
     * In this stub it only records the size, unlike the host, which also recreates its GL buffers.
     */
    public void m_83941_(int width, int height, boolean clearError) {
        f_83915_ = width;
        f_83916_ = height;
    }

    public void m_83947_(boolean setViewport) {
    }

    public int m_83975_() {
        return colorTexture;
    }
}
