// Stand-in for the host's net.minecraftforge.client.event.RegisterColorHandlersEvent.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent {
}
