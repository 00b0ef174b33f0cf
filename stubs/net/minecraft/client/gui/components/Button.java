// Stand-in for the host's net.minecraft.client.gui.components.Button.
package net.minecraft.client.gui.components;

public class Button {
}
