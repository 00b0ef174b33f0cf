// Stand-in for the host's net.minecraftforge.fml.DistExecutor.
package net.minecraftforge.fml;

public class DistExecutor {
}
