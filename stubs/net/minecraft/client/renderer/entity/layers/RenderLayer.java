// Stand-in for the host's net.minecraft.client.renderer.entity.layers.RenderLayer.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T,U> {
}
