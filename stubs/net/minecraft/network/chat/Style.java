// Stand-in for the host's net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null);

    final Integer color;
    final ChatFormatting format;
    final ClickEvent clickEvent;
    final HoverEvent hoverEvent;
    final ResourceLocation font;

    private Style(Integer color, ChatFormatting format, ClickEvent clickEvent, HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.format = format;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public Style m_178520_(int rgb) { return new Style(rgb, format, clickEvent, hoverEvent, font); }

    public Style m_131140_(ChatFormatting f) {
        // Keeps a single non-colour format, so a second replaces the first; the host's Style sets
        // each format as its own flag.
        return f.m_126665_() != null ? new Style(f.m_126665_(), format, clickEvent, hoverEvent, font) : new Style(color, f, clickEvent, hoverEvent, font);
    }

    public Style m_131142_(ClickEvent e) { return new Style(color, format, e, hoverEvent, font); }
    public Style m_131144_(HoverEvent e) { return new Style(color, format, clickEvent, e, font); }
    public Style m_131150_(ResourceLocation f) { return new Style(color, format, clickEvent, hoverEvent, f); }
}
