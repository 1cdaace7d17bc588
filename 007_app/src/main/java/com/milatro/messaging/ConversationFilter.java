/*
 * Holds the criteria for listing conversations: unread only, deleted, an oaId, a list of channel
 * types and a support status. Each field has a plain getter and setter, and every field starts
 * unset as false or null.
 */
package com.milatro.messaging;

import java.util.List;

/**
 * Which conversations getLastConversations and getConversationsAfter/Before ask the server for.
 */
public class ConversationFilter {

    /** Support conversations still open or already ended; null asks for both. */
    public enum ConversationFilterChatSupportStatus {
        /**
         * The numbers are the status codes; getValue returns them narrowed to short.
         */
        ACTIVE(0), ENDED(1);

        private final short value;

        ConversationFilterChatSupportStatus(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    private boolean unread;
    private boolean deleted;
    private String oaId;
    /**
     * The list is stored as given, not copied, so later changes to the passed list show through
     * this filter.
     */
    private List<Conversation.ChannelType> channelTypes;
    private ConversationFilterChatSupportStatus filterChatStatus;

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    public List<Conversation.ChannelType> getChannelTypes() {
        return channelTypes;
    }

    public void setChannelTypes(List<Conversation.ChannelType> channelTypes) {
        this.channelTypes = channelTypes;
    }

    public ConversationFilterChatSupportStatus getFilterChatStatus() {
        return filterChatStatus;
    }

    public void setFilterChatStatus(ConversationFilterChatSupportStatus filterChatStatus) {
        this.filterChatStatus = filterChatStatus;
    }
}
