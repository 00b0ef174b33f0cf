// Stand-in for the host's net.minecraftforge.event.entity.EntityAttributeCreationEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    /** Adds the type's default attributes to the host's table. */
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (DefaultAttributes.m_22297_(entity) != null) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        // Writes the table directly; Forge's gathers entries and merges after the event.
        DefaultAttributes.put(entity, map);
    }
}
