// Stand-in for the host's net.minecraftforge.fml.loading.FMLPaths.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
