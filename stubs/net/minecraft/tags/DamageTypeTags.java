// Stand-in for the host's net.minecraft.tags.DamageTypeTags.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    public static final TagKey<DamageType> f_268415_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("is_projectile"));
    public static final TagKey<DamageType> f_268490_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("bypasses_armor"));
    public static final TagKey<DamageType> f_268524_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("is_projectile_shot"));
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("bypasses_invulnerability"));
    public static final TagKey<DamageType> f_268745_ = TagKey.m_203882_(REGISTRY, new ResourceLocation("is_fire"));

    private DamageTypeTags() {
    }
}
