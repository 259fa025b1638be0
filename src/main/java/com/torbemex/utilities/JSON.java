/*
 * Gson helpers: parse turns text into a JsonElement, and the typed getters read one key of a
 * JsonObject through a shared get that yields null for a missing key or a JSON null. The nested
 * interfaces mark objects that render themselves as JSON under a chosen mode.
 */
package com.torbemex.utilities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Function;

public class JSON {

    public interface JsonableMode {
    }

    public interface Jsonable {
        <T extends JsonElement> T toJson();

        Jsonable jsonMode(JsonableMode jsonMode);
    }

    public static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }

    private static <T> T get(JsonObject json, String key, Function<JsonElement, T> as) {
        final JsonElement value = json.get(key);
        // The isJsonNull check matters because getAsString and similar calls throw on JsonNull, so
        // an explicit null would fail instead of reading as null.
        return value == null || value.isJsonNull() ? null : as.apply(value);
    }

    public static String getString(JsonObject json, String key) {
        return get(json, key, JsonElement::getAsString);
    }

    public static Integer getInteger(JsonObject json, String key) {
        return get(json, key, JsonElement::getAsInt);
    }

    public static Short getShort(JsonObject json, String key) {
        return get(json, key, JsonElement::getAsShort);
    }

    public static Boolean getBoolean(JsonObject json, String key) {
        return get(json, key, JsonElement::getAsBoolean);
    }

    public static <T extends Enum<T>> T getEnum(Class<T> clazz, JsonObject json, String key) {
        // An unknown constant name makes Enum.valueOf throw IllegalArgumentException.
        return get(json, key, value -> Enum.valueOf(clazz, value.getAsString()));
    }
}
