// Stand-in for the host's com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * These sizes are fixed in this stub, whereas the host's change with the window and its scale.
     */
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public long m_85439_() {
        return 0L;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }
}
