/*
 * Reasons a login fails; LoginRequestExecutor tries the next region only on INVALID_CREDENTIALS.
 */
package evlaria.account;

/**
 * Why a login failed.
 */
public enum LoginError {
    CANCELED,
    CONNECTIVITY,
    TIMEOUT,
    INVALID_CREDENTIALS,
    INVALID_REGION,
    INVALID_RESPONSE,
    UNAUTHORIZED_AS_DRIVER,
    LOCKED,
    OPEN_ID_CONNECT,
    UNKNOWN
}
