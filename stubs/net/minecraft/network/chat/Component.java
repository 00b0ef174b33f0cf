// Stand-in for the host's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent m_237119_() { return m_237113_(""); }

    MutableComponent m_6881_();

    default FormattedCharSequence m_7532_() { return this::getString; }

    class Serializer {
        private Serializer() { }

        public static String m_130703_(Component c) { return json(c).toString(); }

        public static MutableComponent m_130701_(String json) {
            return json == null || json.isEmpty() ? null : read(JsonParser.parseString(json));
        }

        private static JsonElement json(Component c) {
            MutableComponent m = (MutableComponent) c;
            JsonObject o = new JsonObject();
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                JsonArray with = new JsonArray();
                for (Object a : m.args) {
                    if (a instanceof Component ac) with.add(json(ac));
                    else with.add(String.valueOf(a));
                }
                if (!with.isEmpty()) o.add("with", with);
            }
            // Colors are always written as #RRGGBB here; Minecraft writes named colors by name,
            // such as red.
            if (m.style.color != null) o.addProperty("color", String.format("#%06X", m.style.color));
            if (!m.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : m.siblings) extra.add(json(s));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            // A JSON array is read as one string here, failing above one element, where Minecraft
            // reads its first element with the rest as siblings; named colors also fail below,
            // where Minecraft reads them.
            if (!e.isJsonObject()) return Component.m_237113_(e.getAsString());
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = with.get(i).isJsonObject() ? read(with.get(i)) : with.get(i).getAsString();
                m = Component.m_237110_(o.get("translate").getAsString(), args);
            } else m = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            if (o.has("color")) m.m_130938_(s -> s.m_178520_(Integer.parseInt(o.get("color").getAsString().substring(1), 16)));
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) m.m_7220_(read(x));
            return m;
        }
    }
}
