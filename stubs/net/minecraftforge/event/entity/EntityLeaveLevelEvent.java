// Stand-in for the host's net.minecraftforge.event.entity.EntityLeaveLevelEvent.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}
