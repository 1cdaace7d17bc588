package evlaria.chat.enums;

/**
 * Where a chat message is on its way to the server; the id is what the chat database stores.
 */
public enum ChatMessageState {
    CREATED_LOCALLY(0),
    SENDING(1),
    FAILED_SENDING(2),
    SYNCED_TO_SERVER(3);

    private final int id;

    ChatMessageState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The state with this id; an unknown id reads as CREATED_LOCALLY, so the message is sent again. */
    public static ChatMessageState getById(int id) {
        for (ChatMessageState state : values()) {
            if (state.id == id) return state;
        }
        return CREATED_LOCALLY;
    }
}
