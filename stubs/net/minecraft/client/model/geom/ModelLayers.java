// Stand-in for the host's net.minecraft.client.model.geom.ModelLayers.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
