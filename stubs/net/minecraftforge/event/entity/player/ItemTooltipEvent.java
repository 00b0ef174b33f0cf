// Stand-in for the host's net.minecraftforge.event.entity.player.ItemTooltipEvent.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}
