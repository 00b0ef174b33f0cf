// Stand-in for the host's net.minecraftforge.event.OnDatapackSyncEvent.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
