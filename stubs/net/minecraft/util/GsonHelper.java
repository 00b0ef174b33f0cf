// Stand-in for the host's net.minecraft.util.GsonHelper.
package net.minecraft.util;

public class GsonHelper {
}
