// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer (values are kept in memory, never written out).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
