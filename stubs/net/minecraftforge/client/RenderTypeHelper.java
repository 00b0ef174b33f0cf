// Stand-in for the host's net.minecraftforge.client.RenderTypeHelper.
package net.minecraftforge.client;

public class RenderTypeHelper {
}
