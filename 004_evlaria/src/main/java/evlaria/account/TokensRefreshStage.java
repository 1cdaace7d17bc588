package evlaria.account;

/**
 * How far a refresh of the login tokens (by a token and secret) got.
 */
public enum TokensRefreshStage {
    REFRESHED,
    INVALID_REGION,
    INVALID_TOKEN,
    NETWORK_ERROR
}
