package evlaria.models.enums;

/**
 * The outcome of a logout by the active-customer SDK.
 */
public enum LogoutResult {
    SUCCESS,
    GO_OFFLINE_BEFORE_LOGOUT_FAILED
}
