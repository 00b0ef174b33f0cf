/*
 * Wraps an entity that already implements CombatBody so callers can address its volumes and damage
 * by the part names of its collision profile. The constructor rejects entities that are not
 * CombatBody, have no profile, or whose profile provider is not "legacy". Part names are turned
 * into indices through the profile, which is captured once, so later reloads do not reach an
 * existing adapter.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adapter exposing a legacy-provider entity's combat body through the part ids of its collision profile.
 */
public final class LegacyCombatRig {
    private final LivingEntity entity;
    private final CombatBody body;
    private final CombatRigProfile profile;

    public LegacyCombatRig(LivingEntity entity) {
        if (!(entity instanceof CombatBody body)) throw new IllegalArgumentException("Entity has no combat body");
        this.entity = entity; this.body = body;
        // The profile id is the entity type's registry key.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Throws when no profile is registered under that key.
        this.profile = CombatRigs.require(id, entity.m_9236_().f_46443_);
        if (!profile.provider().equals("legacy")) throw new IllegalArgumentException("Use configured skeleton provider");
    }

    public List<CombatVolume> part(String id, float partialTick) {
        // An unknown part name fails inside profile.part before any filtering takes place.
        int index = profile.part(id).index();
        return body.poseVolumes(partialTick).stream().filter(v -> v.part() == index).toList();
    }

    public List<CombatVolume> hurt(float partialTick) { return body.poseVolumes(partialTick); }
    public List<CombatVolume> movement(float partialTick) { return body.movementVolumes(partialTick); }

    public boolean damage(String part, DamageSource source, float amount, Vec3 point) {
        // Damage is routed to the body with the part's index and the contact point.
        return body.hurtContact(source, amount, profile.part(part).index(), point);
    }

    public CombatRigProfile profile() { return profile; }
}
