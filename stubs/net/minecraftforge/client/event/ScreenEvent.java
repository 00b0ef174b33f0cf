// Stand-in for the host's net.minecraftforge.client.event.ScreenEvent.
package net.minecraftforge.client.event;

public class ScreenEvent {
}
