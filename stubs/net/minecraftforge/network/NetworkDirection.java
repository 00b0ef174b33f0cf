// Stand-in for the host's net.minecraftforge.network.NetworkDirection.
package net.minecraftforge.network;

public class NetworkDirection {
}
