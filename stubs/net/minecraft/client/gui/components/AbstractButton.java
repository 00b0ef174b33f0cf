// Stand-in for the host's net.minecraft.client.gui.components.AbstractButton.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws no background here, and the text call below draws nothing; the game's button draws
        // its background and then its message.
        m_280139_(graphics, net.minecraft.client.Minecraft.m_91087_().f_91062_, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    public void m_280139_(GuiGraphics graphics, Font font, int color) {
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (!f_93623_ || !f_93624_ || button != 0) return false;
        if (x < m_252754_() || y < m_252907_() || x >= m_252754_() + width || y >= m_252907_() + height) return false;
        // No click sound plays here before the press, unlike the game.
        m_5691_();
        return true;
    }
}
