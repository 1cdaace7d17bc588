/*
 * Immutable value pairing a conversation id with the timestamp of the message read in it. The
 * fields are public and final, and the getters return them unchanged.
 */
package evlaria.chat.internal.request;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Request object holding the conversation id and the timestamp of the read message.
 */
public class RequestConversationMessageRead {

    public final long conversationId;

    /**
     * The Date is stored as passed, without a copy.
     */
    @NonNull public final Date messageTimestamp;

    public RequestConversationMessageRead(
            long conversationId,
            @NonNull Date messageTimestamp) {
        this.conversationId = conversationId;
        this.messageTimestamp = messageTimestamp;
    }

    public long getConversationId() {
        return conversationId;
    }

    @NonNull
    public Date getMessageTimestamp() {
        return messageTimestamp;
    }
}
