package dev.mhr.combat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;

public final class PartDamageSources {
    /** Direct and indirect hunter attribution: player/hunter projectiles are allowed, never the monster's own body or projectiles. */
    public static boolean allows(Entity victim, DamageSource source) {
        // Prefers the causing entity and falls back to the direct one.
        Entity source_ = source.m_7639_(); if (source_ == null) source_ = source.m_7640_();
        // The walk is bounded to 8 steps, so long or cyclic owner chains end as not allowed.
        for (int i=0; source_!=null && i<8; i++) {
            if (source_ == victim) return false;
            if (source_ instanceof Projectile projectile) {
                // A projectile owning itself is rejected. Otherwise the walk moves to the owner,
                // and a null owner ends it as not allowed.
                Entity owner=projectile.m_19749_(); if (owner==source_) return false; source_=owner; continue;
            }
            if (source_ instanceof Player) return true;
            if (!(source_ instanceof LivingEntity)) return false;
            // Other living attackers count only when their entity type belongs to this mod.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(source_.m_6095_());
            return id != null && id.m_135827_().equals("mhr");
        }
        return false;
    }
    private PartDamageSources() {}
}
