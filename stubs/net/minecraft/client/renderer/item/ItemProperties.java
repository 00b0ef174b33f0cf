// Stand-in for the host's net.minecraft.client.renderer.item.ItemProperties.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
