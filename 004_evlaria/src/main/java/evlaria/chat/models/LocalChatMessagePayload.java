package evlaria.chat.models;

import androidx.annotation.Nullable;

/**
 * What the driver writes: a text, or an image still on the device (its uri).
 */
public class LocalChatMessagePayload extends ChatMessagePayload {

    public LocalChatMessagePayload(@Nullable final String text, @Nullable final String imageUri) {
        super(text, null, null, imageUri);
    }
}
