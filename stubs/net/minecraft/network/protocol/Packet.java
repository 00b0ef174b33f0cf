// Stand-in for the host's net.minecraft.network.protocol.Packet (the stand-in sends nothing over a wire).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
