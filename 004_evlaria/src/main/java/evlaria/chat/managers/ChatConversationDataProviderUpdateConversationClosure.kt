/*
 * Replaces the provider's cached conversation that has the same id with the updated one, then has
 * the provider publish its conversations again.
 */
package evlaria.chat.managers

import evlaria.chat.models.ChatConversation
import evlaria.content.ResultCallback

class ChatConversationDataProviderUpdateConversationClosure(val dataProvider: ChatConversationDataProvider)
    : ResultCallback<ChatConversation> {

    override fun onResult(result: ChatConversation) {
        dataProvider.conversationsById[result.id] = result
        dataProvider.publishConversations()
    }
}
