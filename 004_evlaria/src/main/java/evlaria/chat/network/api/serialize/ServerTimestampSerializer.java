/*
 * Converts Date to and from the server's JSON timestamps for Gson. serialize writes the UTC text
 * form. deserialize takes JSON null, epoch milliseconds or that text. Both directions build their
 * formatter through format().
 */
package evlaria.chat.network.api.serialize;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's timestamps: ISO-8601 in UTC with milliseconds ("2024-05-01T10:00:00.000Z"), or
 * milliseconds since the epoch.
 */
public class ServerTimestampSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * A fresh formatter on each call, because SimpleDateFormat is not thread-safe; setting UTC
     * makes the output independent of the device's time zone.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(format().format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonNull()) return null;
        JsonPrimitive value = json.getAsJsonPrimitive();
        // A number is read as epoch milliseconds, so 0 becomes the instant written back as
        // "1970-01-01T00:00:00.000Z".
        if (value.isNumber()) return new Date(value.getAsLong());
        try {
            // The text must carry milliseconds and a literal Z, so "2024-05-01T10:00:00Z" fails
            // here and surfaces as JsonParseException.
            return format().parse(value.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException("not a server timestamp: " + value, e);
        }
    }
}
