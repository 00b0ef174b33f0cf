// Stand-in for the host's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    final String text;
    final String key;
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();
    Style style = Style.f_131099_;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_6270_(Style s) {
        style = s;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131140_(f)); }

    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    @Override public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override public String getString() {
        StringBuilder b = new StringBuilder();
        if (key == null) b.append(text);
        else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            // The language's text with its arguments in place; without one, the key stands for itself, followed by them.
            String template = Language.m_128107_().get(key);
            String translated = null;
            try {
                if (template != null) translated = String.format(Locale.ROOT, template, shown);
            } catch (IllegalFormatException e) {
                translated = null;
            }
            if (translated != null) b.append(translated);
            else {
                b.append(key);
                // Minecraft shows a missing key alone, without the bracketed arguments added here.
                if (shown.length > 0) b.append(java.util.Arrays.toString(shown));
            }
        }
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    /**
     * Here toString gives the displayed text; Minecraft's gives a debug form of contents, style
     * and siblings.
     */
    @Override public String toString() { return getString(); }

    /**
     * Style is left out here, so components differing only in color are equal; Minecraft compares
     * style too.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text) && java.util.Objects.equals(m.key, key)
                && java.util.Arrays.equals(m.args, args) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return java.util.Objects.hash(text, key, siblings); }
}
