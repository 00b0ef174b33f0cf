// Stand-in for the host's net.minecraft.client.gui.screens.MenuScreens.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
