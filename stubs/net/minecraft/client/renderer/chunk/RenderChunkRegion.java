// Stand-in for the host's net.minecraft.client.renderer.chunk.RenderChunkRegion.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
}
