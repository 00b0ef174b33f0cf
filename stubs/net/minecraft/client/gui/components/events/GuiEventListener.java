// Stand-in for the host's net.minecraft.client.gui.components.events.GuiEventListener.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
