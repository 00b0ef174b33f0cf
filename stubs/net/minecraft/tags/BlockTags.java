// Stand-in for the host's net.minecraft.tags.BlockTags.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block"));
    public static final TagKey<Block> f_13029_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("sand"));
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("leaves"));
    public static final TagKey<Block> f_13047_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("snow"));
    public static final TagKey<Block> f_13061_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("dirt"));
    public static final TagKey<Block> f_13082_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("ice"));
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("logs"));
    public static final TagKey<Block> f_144274_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("base_stone_overworld"));
    public static final TagKey<Block> f_144279_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("powder_snow_walkable_mobs"));
    public static final TagKey<Block> f_184228_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("animals_spawnable_on"));
    public static final TagKey<Block> f_278394_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("replaceable"));

    private BlockTags() {
    }
}
