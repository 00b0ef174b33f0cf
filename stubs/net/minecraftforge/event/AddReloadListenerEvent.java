// Stand-in for the host's net.minecraftforge.event.AddReloadListenerEvent.
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
