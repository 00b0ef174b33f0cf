// Stand-in for the host's net.minecraftforge.client.gui.overlay.ForgeGui.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
