// Stand-in for the host's net.minecraft.world.level.storage.loot.LootTable.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        return new ObjectArrayList<>();
    }
}
