// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
