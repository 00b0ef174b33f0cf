// Stand-in for the host's net.minecraft.world.item.alchemy.PotionUtils.
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}
