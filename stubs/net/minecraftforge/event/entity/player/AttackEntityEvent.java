// Stand-in for the host's net.minecraftforge.event.entity.player.AttackEntityEvent.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}
