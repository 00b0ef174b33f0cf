// Stand-in for the host's net.minecraft.server.packs.resources.SimplePreparableReloadListener.
package net.minecraft.server.packs.resources;

public class SimplePreparableReloadListener<T> {
}
