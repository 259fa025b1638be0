package com.torbemex.utilities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

    private static JsonElement get(JsonObject json, String key) {
        final JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    public static String getString(JsonObject json, String key) {
        return get(json, key) != null ? get(json, key).getAsString() : null;
    }

    public static Integer getInteger(JsonObject json, String key) {
        return get(json, key) != null ? get(json, key).getAsInt() : null;
    }

    public static Short getShort(JsonObject json, String key) {
        return get(json, key) != null ? get(json, key).getAsShort() : null;
    }

    public static Boolean getBoolean(JsonObject json, String key) {
        return get(json, key) != null ? get(json, key).getAsBoolean() : null;
    }

    public static <T extends Enum<T>> T getEnum(Class<T> clazz, JsonObject json, String key) {
        return get(json, key) != null ? Enum.valueOf(clazz, get(json, key).getAsString()) : null;
    }
}
