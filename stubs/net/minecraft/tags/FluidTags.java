// Stand-in for the host's net.minecraft.tags.FluidTags.
package net.minecraft.tags;

public class FluidTags {
}
