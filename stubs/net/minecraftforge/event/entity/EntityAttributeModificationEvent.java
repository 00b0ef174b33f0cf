// Stand-in for the host's net.minecraftforge.event.entity.EntityAttributeModificationEvent.
package net.minecraftforge.event.entity;

public class EntityAttributeModificationEvent {
}
