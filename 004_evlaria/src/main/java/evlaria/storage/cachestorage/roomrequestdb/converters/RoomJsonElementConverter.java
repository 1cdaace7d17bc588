/*
 * Room type converters that store a Gson JsonElement column as its JSON text and parse it back
 * with JsonParser, with null mapping to null in both directions.
 */
package evlaria.storage.cachestorage.roomrequestdb.converters;

import androidx.annotation.Nullable;
import androidx.room.TypeConverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Stores a request's JSON params as their text.
 */
public class RoomJsonElementConverter {
    @TypeConverter
    @Nullable
    public String jsonElementToString(@Nullable JsonElement element) {
        return element == null ? null : element.toString();
    }

    @TypeConverter
    @Nullable
    public JsonElement stringToJsonElement(@Nullable String text) {
        return text == null ? null : JsonParser.parseString(text);
    }
}
