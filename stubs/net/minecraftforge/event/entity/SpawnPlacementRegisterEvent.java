// Stand-in for the host's net.minecraftforge.event.entity.SpawnPlacementRegisterEvent.
package net.minecraftforge.event.entity;

public class SpawnPlacementRegisterEvent {
}
