// Stand-in for the host's net.minecraftforge.client.settings.KeyConflictContext.
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, IN_GAME;

    @Override
    public boolean isActive() {
        // Forge's IN_GAME checks screens.
        return true;
    }
}
