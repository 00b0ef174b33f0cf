// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
