// Stand-in for the host's net.minecraftforge.client.event.RegisterClientCommandsEvent.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent {
}
