// Stand-in for the host's net.minecraftforge.event.server.ServerAboutToStartEvent.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
