// Stand-in for the host's net.minecraft.advancements.critereon.ConsumeItemTrigger.
package net.minecraft.advancements.critereon;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger implements CriterionTrigger<Object> {
    @Override public ResourceLocation m_7295_() { return new ResourceLocation("consume_item"); }

    public void m_23682_(ServerPlayer player, ItemStack stack) {
    }
}
