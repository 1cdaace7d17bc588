/*
 * Helper for building WebRTC media constraints by appending key/value pairs to a list the caller
 * owns.
 */
package app.media;

import java.util.List;

import org.webrtc.MediaConstraints;

public final class MediaConstraintsUtil {
    public static void addKeyValuePair(
            String key,
            String value,
            List<MediaConstraints.KeyValuePair> mandatory) {
        // Appends without checking for an existing key, so a repeated key ends up in the list
        // twice.
        mandatory.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
