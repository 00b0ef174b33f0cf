// Stand-in for the host's net.minecraft.client.renderer.RenderStateShard.
package net.minecraft.client.renderer;

public class RenderStateShard {
}
