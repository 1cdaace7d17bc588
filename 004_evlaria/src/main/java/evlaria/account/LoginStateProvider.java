package evlaria.account;

/**
 * This is the account aspect useful for facades that are required only to know if user is logged or not.
 */
public interface LoginStateProvider {
    /**
     * True when the user is logged in.
     */
    boolean isLoggedIn();
}
