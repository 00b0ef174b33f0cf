// Stand-in for the host's net.minecraftforge.event.entity.EntityMountEvent.
package net.minecraftforge.event.entity;

public class EntityMountEvent {
}
