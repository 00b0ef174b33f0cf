// Stand-in for the host's net.minecraftforge.client.event.RenderPlayerEvent.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
}
