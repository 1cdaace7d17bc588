package evlaria.chat.interfaces

import evlaria.chat.models.ChatConversation
import evlaria.chat.models.ChatMessage
import evlaria.content.ResultCallback

/**
 * Fills in the users of conversations and messages, fetching the ones not known yet.
 */
interface ChatUserDataStore {
    fun populateConversationUsers(conversations: Collection<ChatConversation>,
                                  callback: ResultCallback<Collection<ChatConversation>>)

    fun populate(conversation: ChatConversation, callback: ResultCallback<ChatConversation>)

    fun populateMessageUsers(messages: Collection<ChatMessage>, callback: ResultCallback<Collection<ChatMessage>>)
}
