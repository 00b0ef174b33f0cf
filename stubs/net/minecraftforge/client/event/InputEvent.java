// Stand-in for the host's net.minecraftforge.client.event.InputEvent.
package net.minecraftforge.client.event;

public class InputEvent {
}
