package evlaria.gson.serializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

// Reads JSON null, an empty or unparsable string as 0.0, and a number given as a string as its value.
internal class DoubleTypeAdapter : TypeAdapter<Double>() {
    override fun read(reader: JsonReader): Double {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                0.0
            }
            JsonToken.STRING -> reader.nextString().trim().let { text ->
                text.toDoubleOrNull() ?: 0.0
            }
            JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1.0 else 0.0
            else -> reader.nextDouble()
        }
    }

    override fun write(writer: JsonWriter, value: Double?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
