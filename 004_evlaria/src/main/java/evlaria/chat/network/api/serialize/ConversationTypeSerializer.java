/*
 * Gson adapter that writes ConversationType as its lower-cased constant name and reads it back
 * through ConversationType.getByName.
 */
package evlaria.chat.network.api.serialize;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import evlaria.chat.enums.ConversationType;

import java.lang.reflect.Type;
import java.util.Locale;

public class ConversationTypeSerializer implements JsonSerializer<ConversationType>,
    JsonDeserializer<ConversationType> {

  @Override
  public JsonElement serialize(ConversationType src, Type typeOfSrc,
      JsonSerializationContext context) {
    // Lower-cases with Locale.US so the written name does not depend on the device locale.
    return context.serialize(src.name().toLowerCase(Locale.US));
  }

  @Override
  public ConversationType deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) {
    // The raw string goes straight to getByName, and a non-primitive element throws before that
    // lookup.
    return ConversationType.getByName(json.getAsString());
  }
}
