// Stand-in for the host's net.minecraft.world.ContainerListener.
package net.minecraft.world;

@FunctionalInterface
public interface ContainerListener {
    void m_5757_(Container container);
}
