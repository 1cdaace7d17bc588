/*
 * Handles a fetched collection of conversations. It queues the collection for writing on the disk
 * executor and then, without waiting for that write, passes the same collection to the data
 * provider and to the optional receiver.
 */
package evlaria.chat.managers

import evlaria.chat.models.ChatConversation
import evlaria.chat.result_receivers.ConversationsResultReceiver
import evlaria.content.ResultCallback

class ChatConversationDataProviderStoreConversationsClosure( val dataProvider: ChatConversationDataProvider,
                                  val conversationsReceiver: ConversationsResultReceiver? )
    : ResultCallback<Collection<ChatConversation>> {

    override fun onResult(result: Collection<ChatConversation>) {
        dataProvider.executors.disk().execute {
            dataProvider.storage.storeConversations(result)
        }

        dataProvider.onConversationsChanged(result)
        conversationsReceiver?.onResult(result)
    }
}
