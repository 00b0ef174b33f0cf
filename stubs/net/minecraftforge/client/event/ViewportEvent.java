// Stand-in for the host's net.minecraftforge.client.event.ViewportEvent.
package net.minecraftforge.client.event;

public class ViewportEvent {
}
