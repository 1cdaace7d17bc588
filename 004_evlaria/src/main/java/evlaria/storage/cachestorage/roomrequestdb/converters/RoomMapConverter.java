/*
 * Room type converters that store a string-to-string map column as JSON text through one shared
 * Gson instance and read it back as a HashMap, with null passing through in both directions.
 */
package evlaria.storage.cachestorage.roomrequestdb.converters;

import androidx.annotation.Nullable;
import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a request's headers as a JSON object.
 */
public class RoomMapConverter {
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic key and value types, so Gson builds a HashMap of String to
     * String instead of inferring the value types itself.
     */
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, String>>() {}.getType();

    @TypeConverter
    @Nullable
    public String mapToString(@Nullable Map<String, String> map) {
        return map == null ? null : GSON.toJson(map);
    }

    @TypeConverter
    @Nullable
    public Map<String, String> stringToMap(@Nullable String text) {
        return text == null ? null : GSON.fromJson(text, MAP_TYPE);
    }
}
