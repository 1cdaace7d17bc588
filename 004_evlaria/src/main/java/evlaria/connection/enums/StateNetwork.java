package evlaria.connection.enums;

/**
 * The network state as the SDK sees it.
 */
public enum StateNetwork {
    NETWORK_STATE_UNKNOWN,
    NETWORK_STATE_ONLINE,
    NETWORK_STATE_OFFLINE,
    NETWORK_STATE_BAD_CONNECTION
}
