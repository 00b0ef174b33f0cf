// Stand-in for the host's net.minecraftforge.network.NetworkEvent.
package net.minecraftforge.network;

public class NetworkEvent {
}
