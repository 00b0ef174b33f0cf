// Stand-in for the host's net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
}
