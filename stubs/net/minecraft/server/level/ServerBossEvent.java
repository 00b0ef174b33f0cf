// Stand-in for the host's net.minecraft.server.level.ServerBossEvent.
package net.minecraft.server.level;

public class ServerBossEvent {
}
