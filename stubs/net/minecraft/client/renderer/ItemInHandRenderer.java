// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
