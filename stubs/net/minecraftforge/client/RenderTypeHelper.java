// Stand-in for the host's net.minecraftforge.client.RenderTypeHelper.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /**
     * Unlike Forge, no mapping; input returned.
     */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType;
    }
}
