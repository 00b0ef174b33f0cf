// Stand-in for the host's net.minecraft.world.item.crafting.Ingredient.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private ItemStack[] items;
    private final TagKey<Item> tag;

    private Ingredient(ItemStack[] items) {
        this.items = items;
        this.tag = null;
    }

    /** A tag's items are looked up when first asked for, once the tags are bound. */
    private Ingredient(TagKey<Item> tag) {
        this.tag = tag;
    }

    public static Ingredient m_43917_(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) stacks.addAll(List.of(m_43917_(e).items));
        } else {
            JsonObject object = json.getAsJsonObject();
            // A tag entry wins even if the object also names an item, and an object naming neither
            // gives the empty ingredient; the host throws in both cases.
            if (object.has("tag")) return new Ingredient(TagKey.m_203882_(ForgeRegistries.Keys.ITEMS, new ResourceLocation(object.get("tag").getAsString())));
            if (object.has("item")) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(object.get("item").getAsString()));
                // The host throws a JSON syntax error here instead.
                if (item == null) throw new IllegalArgumentException("Unknown item '" + object.get("item").getAsString() + "'");
                stacks.add(new ItemStack(item));
            }
        }
        return stacks.isEmpty() ? f_43901_ : new Ingredient(stacks.toArray(new ItemStack[0]));
    }

    public static Ingredient m_43940_(FriendlyByteBuf buffer) {
        int n = buffer.m_130242_();
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(buffer.m_130277_()));
            int count = buffer.m_130242_();
            if (item != null) stacks.add(new ItemStack(item, count));
        }
        return stacks.isEmpty() ? f_43901_ : new Ingredient(stacks.toArray(new ItemStack[0]));
    }

    /**
     * Writes only each item's id and count, unlike the host, which writes every stack in full with
     * its tag.
     */
    public void m_43923_(FriendlyByteBuf buffer) {
        buffer.m_130130_(m_43908_().length);
        for (ItemStack stack : m_43908_()) {
            buffer.m_130070_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())));
            buffer.m_130130_(stack.m_41613_());
        }
    }

    public ItemStack[] m_43908_() {
        if (items == null) {
            List<ItemStack> stacks = new ArrayList<>();
            for (var holder : BuiltInRegistries.f_257033_.m_206058_(tag)) stacks.add(new ItemStack(holder.m_203334_()));
            items = stacks.toArray(new ItemStack[0]);
        }
        return items;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (m_43908_().length == 0) return stack.m_41619_();
        for (ItemStack candidate : m_43908_()) {
            if (stack.m_150930_(candidate.m_41720_())) return true;
        }
        return false;
    }
}
