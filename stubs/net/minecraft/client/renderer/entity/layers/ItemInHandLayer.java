// Stand-in for the host's net.minecraft.client.renderer.entity.layers.ItemInHandLayer.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T,U> {
}
