// Stand-in for the host's net.minecraftforge.client.event.RenderGuiEvent.
package net.minecraftforge.client.event;

public class RenderGuiEvent {
}
