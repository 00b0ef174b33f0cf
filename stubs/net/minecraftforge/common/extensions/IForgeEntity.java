// Stand-in for the host's net.minecraftforge.common.extensions.IForgeEntity.
package net.minecraftforge.common.extensions;

import net.minecraft.world.entity.player.Player;

public interface IForgeEntity {
    default boolean hasCustomOutlineRendering(Player player) {
        return false;
    }
}
