// Stand-in for the host's net.minecraftforge.event.entity.EntityTeleportEvent.
package net.minecraftforge.event.entity;

public class EntityTeleportEvent {
}
