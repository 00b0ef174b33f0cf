// Stand-in for the host's net.minecraftforge.client.event.RegisterShadersEvent.
package net.minecraftforge.client.event;

public class RegisterShadersEvent {
}
