package evlaria.chat.enums.error;

/** Why a chat data request (conversations, messages, users) failed. */
public enum DataAccessRequestError {
    ERROR_FETCHING_MESSAGES
}
