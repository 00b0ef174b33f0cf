// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureType.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<T> {
}
