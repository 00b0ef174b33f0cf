// Stand-in for the host's net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        damageTypes = registryAccess.m_175515_(Registries.f_268580_);
    }

    /**
     * Builds a new source on every call; the host's class makes each entity-free source once and
     * returns that same instance, so identity comparisons differ.
     */
    private DamageSource source(ResourceKey<DamageType> key) {
        return source(key, null, null);
    }

    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    public DamageSource m_269264_() {
        return source(DamageTypes.f_268433_);
    }

    public DamageSource m_269425_() {
        return source(DamageTypes.f_268515_);
    }

    public DamageSource m_269515_() {
        return source(DamageTypes.f_268612_);
    }

    /** What a burning entity takes each second. */
    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.f_268464_, player, player);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return source(DamageTypes.f_268566_, mob, mob);
    }

    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) {
        return source(DamageTypes.f_268530_, direct, causing);
    }

    public DamageSource m_269390_(Entity projectile, @Nullable Entity owner) {
        return source(DamageTypes.f_268679_, projectile, owner);
    }

    public DamageSource m_269299_(Entity projectile, @Nullable LivingEntity owner) {
        return source(DamageTypes.f_268425_, projectile, owner);
    }
}
