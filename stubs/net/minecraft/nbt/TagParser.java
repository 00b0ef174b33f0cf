// Stand-in for the host's net.minecraft.nbt.TagParser.
package net.minecraft.nbt;

public class TagParser {
}
