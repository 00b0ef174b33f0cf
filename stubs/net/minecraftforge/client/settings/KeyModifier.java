// Stand-in for the host's net.minecraftforge.client.settings.KeyModifier.
package net.minecraftforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
