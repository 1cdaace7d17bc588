package com.drarenor.app.log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON for the DAP log records; field names are the JSON keys.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    public static String toString(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Empty text gives null.
     */
    public static Map<String, Object> fromJsonMap(String json) {
        return GSON.fromJson(json, MAP_TYPE);
    }
}
