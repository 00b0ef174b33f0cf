// Stand-in for the host's net.minecraftforge.event.entity.living.ShieldBlockEvent.
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent {
}
