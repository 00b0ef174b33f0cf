// Stand-in for the host's com.mojang.blaze3d.platform.GlStateManager.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static int nextTexture = 1;
    private static int activeTexture;

    private GlStateManager() {
    }

    /**
     * Counts up from 1 in this stub instead of asking OpenGL for a new texture name as the host
     * does.
     */
    public static int _genTexture() {
        return nextTexture++;
    }

    public static void _deleteTexture(int texture) {
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public enum SourceFactor { SRC_ALPHA }

    public enum DestFactor { ONE }
}
