// Stand-in for the host's net.minecraft.tags.ItemTags.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ItemTags {
    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("item"));
    public static final TagKey<Item> f_271207_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("axes"));
    public static final TagKey<Item> f_271388_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("swords"));

    private ItemTags() {
    }
}
