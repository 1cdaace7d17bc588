/*
 * Keeps an in-memory cache of chat users by id, filled from local storage and the network api, and
 * attaches those users to conversations and messages. init reads stored users on the disk
 * executor, then asks loadUsers to refresh stale entries and the local user. The populate methods
 * collect ids lacking users, pass them through loadUsers, and attach whatever the cache then holds
 * before calling back. loadUsers fetches anything not up to date on the network executor and
 * writes fetched users back to storage on the disk executor.
 */
package evlaria.chat.managers

import evlaria.chat.interfaces.ChatUserApi
import evlaria.chat.interfaces.ChatUserDataStore
import evlaria.chat.interfaces.ChatUserProvider
import evlaria.chat.interfaces.ChatUserStorage
import evlaria.chat.models.ChatConversation
import evlaria.chat.models.ChatMessage
import evlaria.chat.models.ChatUser
import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

@Mockable
open class ChatUsersDataProvider(
        override val userId: Long,
        val storage: ChatUserStorage,
        val api: ChatUserApi,
        val executors: Executors
) : ChatUserProvider, ChatUserDataStore {
    private val logTag = "ChatUsersDataProvider"
    /**
     * A concurrent map because it is written from disk and network executor tasks while callers
     * read it.
     */
    private val usersById: MutableMap<Long, ChatUser> = ConcurrentHashMap()
    private var _localUser: ChatUser? = null
    /**
     * Until an up-to-date local user is cached, each read builds a new placeholder ChatUser for
     * userId.
     */
    override val localUser : ChatUser
        get() = _localUser ?: ChatUser(userId, "", Date(), null)

    fun init() {
        executors.disk().execute {
            storage.allUsers.forEach {
                usersById[it.id] = it
                if (it.id == userId && it.isUpToDate) _localUser = it
            }

            val requiredUpdates = usersById
                    .values
                    .filter { !it.isUpToDate }
                    .map { it.id }
                    .toHashSet()
            // The local user is always refreshed when not up to date, even if storage lacked it;
            // empty storage gives requiredUpdates = {userId}.
            if (_localUser?.isUpToDate != true) requiredUpdates.add(userId)
            if (requiredUpdates.isNotEmpty()) {
                loadUsers(requiredUpdates, object : ResultCallback<Collection<ChatUser>> {
                    override fun onResult(result: Collection<ChatUser>) {
                        BringgLog.info(logTag, "chat users initialized, userIds=${usersById.keys}")
                    }
                })
            }
        }
    }

    override fun populateConversationUsers(conversations: Collection<ChatConversation>,
                                           callback: ResultCallback<Collection<ChatConversation>>) {
        loadUsers(collectMissingUserIds(conversations), object : ResultCallback<Collection<ChatUser>> {
            override fun onResult(result: Collection<ChatUser>) {
                // With an empty cache the conversations are passed back unchanged.
                if (usersById.isNotEmpty()) {
                    conversations.forEach { conversation -> attachUsers(conversation) }
                }
                callback.onResult(conversations)
            }
        })
    }

    override fun populate(conversation: ChatConversation, callback: ResultCallback<ChatConversation>) {
        loadUsers(collectMissingUserIds(listOf(conversation)), object : ResultCallback<Collection<ChatUser>> {
            override fun onResult(result: Collection<ChatUser>) {
                attachUsers(conversation)
                callback.onResult(conversation)
            }
        })
    }

    override fun populateMessageUsers(messages: Collection<ChatMessage>, callback: ResultCallback<Collection<ChatMessage>>) {
        // Only messages without an author contribute ids, and the LinkedHashSet drops duplicate
        // ids.
        loadUsers(messages.filter { it.author == null }.mapTo(LinkedHashSet()) { it.userId }, object : ResultCallback<Collection<ChatUser>> {
            override fun onResult(result: Collection<ChatUser>) {
                if (usersById.isNotEmpty()) {
                    messages.forEach { message -> if (message.author == null) attachUser(message) }
                }
                callback.onResult(messages)
            }
        })
    }

    fun clear() {
        usersById.clear()
    }

    // Serves up-to-date users from the memory cache and fetches the rest from the api.
    fun loadUsers(userIds: Collection<Long>, callback: ResultCallback<Collection<ChatUser>>) {
        if (userIds.isEmpty()) {
            callback.onResult(emptyList())
            return
        }

        val missingUserIds = userIds.toMutableSet()
        val respondUsers: HashSet<ChatUser> = HashSet()
        // Example: ids {1,2,3} with 1 cached and up to date, 2 cached but stale, 3 absent gives
        // respondUsers {1} and missingUserIds {2,3}.
        for (id in userIds) {
            val user = usersById[id]
            if (user != null && user.isUpToDate) {
                respondUsers.add(user)
                missingUserIds.remove(id)
            }
        }
        if (missingUserIds.isEmpty()) {
            callback.onResult(respondUsers)
            return
        }
        executors.network().execute {
            val fetchedUsers = api.fetchUsers(missingUserIds)
            BringgLog.info(logTag, "chat users fetched, userIds=${fetchedUsers?.map { it.id }}")
            // On a null or empty fetch the callback still fires with only the up-to-date cached
            // users; stale cached entries are not included.
            if (!fetchedUsers.isNullOrEmpty()) {
                fetchedUsers.forEach {
                    usersById[it.id] = it
                    if (it.id == userId && it.isUpToDate) _localUser = it
                }
                respondUsers.addAll(fetchedUsers)
                executors.disk().execute {
                    storage.storeUsers(fetchedUsers)
                }
            }
            // The callback runs on the network executor thread, and the disk write queued above
            // may not have finished yet.
            callback.onResult(respondUsers)
        }
    }

    private fun collectMissingUserIds(conversations: Collection<ChatConversation>): Collection<Long> {
        // Only conversations reporting missing users count, but all of their user ids are
        // collected.
        return conversations.filter { it.hasMissingUsers() }
            .flatMapTo(LinkedHashSet()) { it.userIds }
    }

    private fun attachUsers(conversation: ChatConversation) {
        if (usersById.isEmpty()) return
        for (userId in conversation.userIds) {
            // Ids absent from the cache are skipped, while stale cached users are still attached.
            usersById[userId]?.let { conversation.addUser(it) }
        }
        conversation.lastMessage?.let { attachUser(it) }
    }

    private fun attachUser(message: ChatMessage) {
        if (usersById.isEmpty()) return
        // Passes null to setUser when the author's id is not cached.
        message.setUser(usersById[message.userId])
    }
}
