// Stand-in for the host's net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Each character is 6 wide, as most of the host's glyphs are. */
public class Font {
    public final int lineHeight = 9;

    public int m_92895_(String text) {
        return text.length() * 6;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    public String m_92834_(String text, int width) {
        return text.length() * 6 <= width ? text : text.substring(0, Math.max(0, width / 6));
    }

    /** The text in lines no wider than the width, split at spaces (a word wider than the width has a line of its own). */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = null;
        for (String word : text.getString().split(" ")) {
            if (line != null && m_92895_(line + " " + word) <= width) {
                line += " " + word;
            } else {
                if (line != null) lines.add(Component.m_237113_(line).m_7532_());
                line = word;
            }
        }
        if (line != null) lines.add(Component.m_237113_(line).m_7532_());
        return lines;
    }
}
