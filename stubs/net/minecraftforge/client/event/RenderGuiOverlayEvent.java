// Stand-in for the host's net.minecraftforge.client.event.RenderGuiOverlayEvent.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
}
