// Stand-in for the host's net.minecraftforge.client.settings.KeyConflictContext.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
