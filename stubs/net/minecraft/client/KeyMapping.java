// Stand-in for the host's net.minecraft.client.KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}
