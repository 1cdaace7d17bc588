package evlaria.gson.serializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

// Reads JSON null, an empty or unparsable string as 0L, and a number given as a string as its value.
internal class LongTypeAdapter : TypeAdapter<Long>() {
    override fun read(reader: JsonReader): Long {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                0L
            }
            JsonToken.STRING -> reader.nextString().trim().let { text ->
                text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: 0L
            }
            JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1L else 0L
            else -> reader.nextLong()
        }
    }

    override fun write(writer: JsonWriter, value: Long?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
