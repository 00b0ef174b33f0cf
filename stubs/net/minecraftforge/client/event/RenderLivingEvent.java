// Stand-in for the host's net.minecraftforge.client.event.RenderLivingEvent.
package net.minecraftforge.client.event;

public class RenderLivingEvent {
}
