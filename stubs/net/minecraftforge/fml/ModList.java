// Stand-in for the host's net.minecraftforge.fml.ModList.
package net.minecraftforge.fml;

public class ModList {
}
