// Stand-in for the host's net.minecraftforge.event.server.ServerStoppedEvent.
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
