/*
 * Declares storage for admin messages: add one, read all as a non-null collection, and remove one
 * by its message id.
 */
package evlaria.storage.db;

import androidx.annotation.NonNull;

import evlaria.content.announcements.AdminMessage;

import java.util.Collection;

public interface MessageStorage {

    void addMessage(@NonNull AdminMessage message);
    @NonNull Collection<AdminMessage> getMessages();
    void removeMessageById(long messageId);
}
