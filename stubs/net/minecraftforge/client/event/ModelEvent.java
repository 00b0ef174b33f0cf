// Stand-in for the host's net.minecraftforge.client.event.ModelEvent.
package net.minecraftforge.client.event;

public class ModelEvent {
}
