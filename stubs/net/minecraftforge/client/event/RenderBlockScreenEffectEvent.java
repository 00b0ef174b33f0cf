// Stand-in for the host's net.minecraftforge.client.event.RenderBlockScreenEffectEvent.
package net.minecraftforge.client.event;

public class RenderBlockScreenEffectEvent {
}
