// Stand-in for the host's net.minecraft.client.resources.model.BakedModel.
package net.minecraft.client.resources.model;

public class BakedModel {
}
