// Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParam.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParam<T> {
}
