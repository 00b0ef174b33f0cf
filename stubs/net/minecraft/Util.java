// Stand-in for the host's net.minecraft.Util.
package net.minecraft;

public class Util {
}
