// Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private int f_105200_;

    public boolean m_105205_() {
        return true;
    }

    public void m_105208_(int containerId, int buttonId) {
    }

    public void m_105276_() {
    }
}
