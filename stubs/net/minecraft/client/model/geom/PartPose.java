// Stand-in for the host's net.minecraft.client.model.geom.PartPose.
package net.minecraft.client.model.geom;

public class PartPose {
}
