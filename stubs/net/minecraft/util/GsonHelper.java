// Stand-in for the host's net.minecraft.util.GsonHelper.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() { }

    private static JsonElement member(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key);
        return json.get(key);
    }

    private static JsonElement primitive(JsonObject json, String key) {
        JsonElement e = member(json, key);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a primitive, was " + e);
        return e;
    }

    public static String m_13906_(JsonObject json, String key) { return primitive(json, key).getAsString(); }
    /**
     * Any JSON primitive passes the check here, so this reader and the float one below parse a
     * string such as "5" as a number; the host's helper accepts only a JSON number and throws
     * JsonSyntaxException for a string.
     */
    public static int m_13927_(JsonObject json, String key) { return primitive(json, key).getAsInt(); }
    public static float m_13915_(JsonObject json, String key) { return primitive(json, key).getAsFloat(); }

    public static JsonObject m_13930_(JsonObject json, String key) {
        JsonElement e = member(json, key);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + e);
        return e.getAsJsonObject();
    }

    public static JsonArray m_13933_(JsonObject json, String key) {
        if (!(json.get(key) instanceof JsonArray array)) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray");
        return array;
    }

    public static JsonArray m_13832_(JsonObject json, String key, JsonArray fallback) { return json.has(key) ? m_13933_(json, key) : fallback; }

    public static String m_13851_(JsonObject json, String key, String fallback) { return json.has(key) ? m_13906_(json, key) : fallback; }
    public static int m_13824_(JsonObject json, String key, int fallback) { return json.has(key) ? m_13927_(json, key) : fallback; }
    public static float m_13820_(JsonObject json, String key, float fallback) { return json.has(key) ? m_13915_(json, key) : fallback; }
    public static boolean m_13855_(JsonObject json, String key, boolean fallback) { return json.has(key) ? primitive(json, key).getAsBoolean() : fallback; }
}
