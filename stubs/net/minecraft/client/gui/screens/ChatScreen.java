// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        // The initial text becomes the title here; the game's uses a fixed title and keeps this
        // text as the input's starting contents.
        super(Component.m_237113_(initial));
    }
}
