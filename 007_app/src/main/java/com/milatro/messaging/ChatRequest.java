package com.milatro.messaging;

/**
 * A customer's request to chat, offered to an agent; a transfer comes from another agent.
 */
public class ChatRequest {

    public enum RequestType {
        NORMAL, TRANSFER
    }

    /** Whether the agent took or refused the request. */
    public enum State {
        ACCEPTED, REJECTED
    }

    /** Channel the customer writes from; codes as in Conversation.ChannelType. */
    public enum ChannelType {
        NORMAL, LIVECHAT, FACEBOOK, ZALO;

        /** Codes outside 1 to 3 fall back to NORMAL. */
        public static ChannelType getType(int value) {
            return value >= 1 && value <= 3 ? values()[value] : NORMAL;
        }

        /** The code as text; text that is no number is NORMAL. */
        public static ChannelType getType(String value) {
            try {
                return getType(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                return NORMAL;
            }
        }
    }

    public String convId;
    public String customerId;
    public String customerName;
    /** The agent the request is offered to. */
    public String agentId;
    /** For a transfer, the agent who passed the request on. */
    public User fromUser;
    public ChannelType channelType = ChannelType.NORMAL;
    public RequestType requestType = RequestType.NORMAL;
    /** Set when the agent did not answer in time. */
    public boolean timedOut;

    public RequestType getRequestType() {
        return requestType;
    }
}
