// Stand-in for the host's net.minecraftforge.fml.common.Mod.
package net.minecraftforge.fml.common;

public @interface Mod {
}
