// Stand-in for the host's net.minecraft.advancements.critereon.ConsumeItemTrigger: conditions {"item": {"items": [ids]}}, any item when absent.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger extends SimpleCriterionTrigger<ConsumeItemTrigger.TriggerInstance> {
    private static final ResourceLocation ID = new ResourceLocation("consume_item");

    @Override public ResourceLocation m_7295_() { return ID; }

    @Override
    protected TriggerInstance m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context) {
        List<ResourceLocation> items = new ArrayList<>();
        // Only item ids under "items" are read; the host's item predicate also checks tags,
        // counts, durability, potions and NBT.
        if (json.has("item")) {
            GsonHelper.m_13832_(GsonHelper.m_13930_(json, "item"), "items", new com.google.gson.JsonArray())
                    .forEach(id -> items.add(new ResourceLocation(id.getAsString())));
        }
        return new TriggerInstance(player, items);
    }

    public void m_23682_(ServerPlayer player, ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        m_66234_(player, instance -> instance.items.isEmpty() || instance.items.contains(id));
    }

    public static class TriggerInstance extends AbstractCriterionTriggerInstance {
        private final List<ResourceLocation> items;

        TriggerInstance(ContextAwarePredicate player, List<ResourceLocation> items) {
            super(ID, player);
            this.items = items;
        }
    }
}
