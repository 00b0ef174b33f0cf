// Stand-in for the host's net.minecraft.client.renderer.entity.RenderLayerParent.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T,U> {
}
