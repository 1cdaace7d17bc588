/*
 * Resolves chat users for conversations, messages or a single id, from a local store first and
 * from a remote API when needed. Each entry point gathers user ids and calls loadOrFetchUsers.
 * That method returns the cached users when every requested id is cached and up to date. Otherwise
 * it fetches from remote, stores the fetched users and merges them with whatever was cached. When
 * the fetch yields nothing, it falls back to the cached set.
 */
package evlaria.chat.managers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.chat.interfaces.ChatUserApi;
import evlaria.chat.interfaces.ChatUserProvider;
import evlaria.chat.interfaces.ChatUserStorage;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;
import evlaria.logging.BringgLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class ChatUsersContentProvider implements ChatUserProvider {

    @NonNull public final ChatUserStorage storage;
    @NonNull public final ChatUserApi api;

    public ChatUsersContentProvider(
            @NonNull ChatUserStorage storage,
            @NonNull ChatUserApi api) {
        this.storage = storage;
        this.api = api;
    }

    @Override
    public @Nullable
    Collection<ChatUser> getConversationUsers(@NonNull Collection<ChatConversation> conversations) {
        // The LinkedHashSet drops ids shared between conversations and keeps first-seen order,
        // e.g. users {1,2} and {2,3} give [1,2,3].
        Collection<Long> userIds = new LinkedHashSet<>();
        for (ChatConversation conversation : conversations) {
            userIds.addAll(conversation.getUserIds());
        }
        return loadOrFetchUsers(userIds);
    }

    @Override
    public @Nullable
    Collection<ChatUser> getUsers(@NonNull Collection<ChatMessage> messages) {
        Collection<Long> userIds = new LinkedHashSet<>();
        for (ChatMessage message : messages) {
            userIds.add(message.getUserId());
        }
        return loadOrFetchUsers(userIds);
    }

    @Override
    public @Nullable
    ChatUser getUser(long userId) {
        // Returns the first user found, or null when the lookup returned null or an empty
        // collection.
        Collection<ChatUser> results = loadOrFetchUsers(Collections.singletonList(userId));
        return results == null || results.isEmpty() ? null : results.iterator().next();
    }

    @Nullable
    public final Collection<ChatUser> loadOrFetchUsers(@NonNull Collection<Long> userIds) {
        // Empty input logs an error and returns null, so the public methods also return null for
        // empty conversations or messages.
        if (userIds.isEmpty()) {
            BringgLog.error("ChatUsersContentProvider", "loadOrFetchUsers() called with empty userIds. returning null");
            return null;
        }

        Collection<ChatUser> existingUsers = storage.getUsers(userIds);
        Collection<Long> usersToBeUpdated = new LinkedHashSet<>(userIds);

        if (existingUsers != null) {
            for (ChatUser user : existingUsers) {
                // Only cached users marked up to date are removed; stale and uncached ids stay in
                // the set, which keeps the fetch from being skipped.
                if (user.isUpToDate()) {
                    usersToBeUpdated.remove(user.getId());
                }
            }

            if (usersToBeUpdated.isEmpty()) {
                return existingUsers;
            }
        }

        // Fetches every requested id, not just the stale or missing ones.
        Collection<ChatUser> users = api.fetchUsers(userIds);
        if (users == null || users.isEmpty()) {
            // nothing fetched from remote; fall back to whatever is cached locally
            if (existingUsers == null || existingUsers.size() != userIds.size()) {
                // An error is logged when the cache is missing or holds a different count than
                // requested; a warning is logged when the counts match. Either way, the cached
                // collection (possibly null) is returned.
                BringgLog.error(
                        "ChatUsersContentProvider", "error syncing users from remote, userIds="
                                + Arrays.toString(userIds.toArray()));
            } else {
                BringgLog.warn(
                        "ChatUsersContentProvider", "error syncing users from remote, using locally cached user data");
            }
            return existingUsers;
        }

        // The HashSet loses ordering. Whether a fetched user and its cached copy collapse into one
        // entry depends on ChatUser equality.
        Collection<ChatUser> updatedUsers = new HashSet<>(storage.storeUsers(users));
        if (existingUsers != null) {
            updatedUsers.addAll(existingUsers);
        }
        return updatedUsers;
    }
}
