package evlaria.models.enums;

/**
 * The outcome of a login by the active-customer SDK.
 */
public enum LoginResult {
    SUCCESS,
    FAILED_TO_LOGIN,
    FAILED_NETWORK_ERROR,
    FAILED_INVALID_USER_CREDENTIALS,
    FAILED_INVALID_USER_ERROR,
    FAILED_INVALID_CONFIGURATION_ERROR
}
