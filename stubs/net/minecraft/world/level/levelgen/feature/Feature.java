// Stand-in for the host's net.minecraft.world.level.levelgen.feature.Feature.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
