// Stand-in for the host's net.minecraft.client.resources.language.LanguageManager: the client's language (en_us), loaded with its resources.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
    /** Every lang/en_us.json of the resources, merged, becomes the language in use. */
    public void reload(ResourceManager resources) {
        Map<String, String> table = new HashMap<>();
        for (Map.Entry<?, Resource> file : resources.m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).entrySet()) {
            try (Reader in = file.getValue().m_215508_()) {
                JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException("Couldn't read " + file.getKey(), e);
            }
        }
        Language.inject(new Language(table));
    }
}
