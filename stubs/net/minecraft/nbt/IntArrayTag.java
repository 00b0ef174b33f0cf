// Stand-in for the host's net.minecraft.nbt.IntArrayTag.
package net.minecraft.nbt;

public class IntArrayTag {
}
