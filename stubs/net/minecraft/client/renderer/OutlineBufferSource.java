// Stand-in for the host's net.minecraft.client.renderer.OutlineBufferSource.
package net.minecraft.client.renderer;

public class OutlineBufferSource {
}
