// Stand-in for the host's net.minecraft.locale.Language (no translation table is loaded).
package net.minecraft.locale;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language m_128107_() { return INSTANCE; }
}
