/*
 * A Gson adapter that cleans up incoming strings and writes outgoing ones unchanged.
 */
package evlaria.gson.serializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

// Reads JSON null, blank strings and the literal "null" as an empty string.
internal class StringTypeAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                // The null token has to be consumed here, or the reader stays on it and the next
                // read fails.
                reader.nextNull()
                ""
            }

            else -> {
                val value = reader.nextString()
                // For example, "  " and "NULL" both return "", while "abc" is kept. nextString
                // also accepts a number token, so 5 reads as "5".
                return value.takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                    ?: ""
            }
        }
    }

    override fun write(writer: JsonWriter, value: String?) {
        // Writing keeps null as JSON null rather than "". Reading that value back still yields "".
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.value(value)
    }
}
