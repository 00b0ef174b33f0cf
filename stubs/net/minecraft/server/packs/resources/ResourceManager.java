// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
