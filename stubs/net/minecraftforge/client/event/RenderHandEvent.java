// Stand-in for the host's net.minecraftforge.client.event.RenderHandEvent.
package net.minecraftforge.client.event;

public class RenderHandEvent {
}
