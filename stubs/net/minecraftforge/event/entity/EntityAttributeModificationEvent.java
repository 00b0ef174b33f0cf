// Stand-in for the host's net.minecraftforge.event.entity.EntityAttributeModificationEvent.
package net.minecraftforge.event.entity;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final List<EntityType<? extends LivingEntity>> types;

    /** types are the living entity types that have default attributes in the host's table. */
    public EntityAttributeModificationEvent(Collection<EntityType<? extends LivingEntity>> types) {
        this.types = List.copyOf(types);
    }

    public void add(EntityType<? extends LivingEntity> type, Attribute attribute) {
        // Rebuilds and stores at once; Forge queues builders, applies them after the event, and
        // also offers add with a value.
        DefaultAttributes.put(type, new AttributeSupplier.Builder(DefaultAttributes.m_22297_(type)).m_22266_(attribute).m_22265_());
    }

    public boolean has(EntityType<? extends LivingEntity> type, Attribute attribute) {
        return DefaultAttributes.m_22297_(type).m_22258_(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return types;
    }
}
