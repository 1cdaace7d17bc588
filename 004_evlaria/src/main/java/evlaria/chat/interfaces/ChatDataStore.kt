/*
 * Combines conversation reads, message reads and sending into one store interface.
 */
package evlaria.chat.interfaces

interface ChatDataStore : ChatConversationDataStore, ChatMessageDataStore, ChatMessageActions
