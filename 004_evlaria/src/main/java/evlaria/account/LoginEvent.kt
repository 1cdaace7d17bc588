package evlaria.account

/**
 * Something the server tells at login that the host must act on before the driver goes on.
 */
enum class LoginEvent {
    /** The merchant moved to another app; the driver must install it. */
    FORCED_APP_MIGRATION
}
