// Stand-in for the host's net.bettercombat.api.MinecraftClient_BetterCombat.
package net.bettercombat.api;

public interface MinecraftClient_BetterCombat {
    void cancelUpswing();
}
