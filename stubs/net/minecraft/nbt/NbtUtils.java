// Stand-in for the host's net.minecraft.nbt.NbtUtils.
package net.minecraft.nbt;

public class NbtUtils {
}
