// Stand-in for the host's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
