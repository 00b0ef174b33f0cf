// Stand-in for the host's net.minecraftforge.common.extensions.IForgeEntity.
package net.minecraftforge.common.extensions;

public interface IForgeEntity {
}
