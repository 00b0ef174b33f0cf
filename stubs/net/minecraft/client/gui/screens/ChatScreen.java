// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
