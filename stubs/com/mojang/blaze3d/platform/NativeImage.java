// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /**
     * Frees nothing in this stub, whereas the host's close releases the image's native memory.
     */
    @Override
    public void close() {
    }
}
