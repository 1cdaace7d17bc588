/*
 * Maps AddressType to and from its integer id in JSON, so Gson sees the enum as a plain number.
 * Missing or empty input falls back to ADDRESS_TYPE_UNDEFINED in both directions.
 */
package evlaria.gson.serializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import evlaria.models.enums.AddressType
import evlaria.util.ext.isNullOrEmpty
import java.lang.reflect.Type

internal class AddressTypeSerializer : JsonDeserializer<AddressType>, JsonSerializer<AddressType> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        ctx: JsonDeserializationContext?,
    ): AddressType =
        if (json != null && !json.isJsonNull && !json.asString.isNullOrEmpty()) {
            // asInt reads either a JSON number or a numeric string, so both 3 and "3" are passed
            // to getAddressTypeById as 3.
            AddressType.getAddressTypeById(json.asInt)
        } else AddressType.ADDRESS_TYPE_UNDEFINED

    override fun serialize(
        src: AddressType?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement? {

        // A null source is written as the id of ADDRESS_TYPE_UNDEFINED, so null and undefined
        // produce the same JSON. Without a context, the result is null.
        src ?: return context?.serialize(
            /* src = */ AddressType.ADDRESS_TYPE_UNDEFINED.id,
            /* typeOfSrc = */
            TypeToken.get(Int::class.java).rawType,
        )

        return context?.serialize(
            /* src = */ src.id,
            /* typeOfSrc = */ TypeToken.get(Int::class.java).rawType,
        )
    }
}
