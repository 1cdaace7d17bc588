package evlaria.gson.serializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

// Reads JSON null, an empty or unparsable string as 0, and a number given as a string as its value.
internal class IntTypeAdapter : TypeAdapter<Int>() {
    override fun read(reader: JsonReader): Int {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                0
            }
            JsonToken.STRING -> reader.nextString().trim().let { text ->
                text.toIntOrNull() ?: text.toDoubleOrNull()?.toInt() ?: 0
            }
            JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1 else 0
            else -> reader.nextInt()
        }
    }

    override fun write(writer: JsonWriter, value: Int?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
