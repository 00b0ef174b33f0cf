// Stand-in for the host's net.minecraft.locale.Language: the translation table in use (empty until a client loads its language).
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language m_128107_() { return instance; }

    /** The client's language, loaded with its resources, becomes the one in use. */
    public static void inject(Language language) { instance = language; }

    /** The text for the key, or null when the table has none. */
    public String get(String key) { return table.get(key); }
}
