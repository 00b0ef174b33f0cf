// Stand-in for the host's net.minecraftforge.client.settings.KeyModifier.
package net.minecraftforge.client.settings;

public class KeyModifier {
}
