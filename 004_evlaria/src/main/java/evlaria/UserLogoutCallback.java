package evlaria;

/**
 * Told once the user has logged out.
 */
public interface UserLogoutCallback {
    void onUserLoggedOut();
}
