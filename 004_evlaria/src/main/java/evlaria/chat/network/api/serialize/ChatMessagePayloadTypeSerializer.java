/*
 * Gson adapter that writes ChatMessagePayloadType as its lower-cased constant name and reads it
 * back through ChatMessagePayloadType.getByName.
 */
package evlaria.chat.network.api.serialize;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import evlaria.chat.enums.ChatMessagePayloadType;

import java.lang.reflect.Type;
import java.util.Locale;

public class ChatMessagePayloadTypeSerializer implements JsonSerializer<ChatMessagePayloadType>,
    JsonDeserializer<ChatMessagePayloadType> {

  @Override
  public JsonElement serialize(ChatMessagePayloadType src, Type typeOfSrc,
      JsonSerializationContext context) {
    return context.serialize(src.name().toLowerCase(Locale.US));
  }

  @Override
  public ChatMessagePayloadType deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) {
    // getAsString needs a JSON primitive, so an object or array here throws and fails the
    // surrounding Gson parse.
    return ChatMessagePayloadType.getByName(json.getAsString());
  }
}
