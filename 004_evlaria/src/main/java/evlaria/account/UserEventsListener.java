/*
 * Callback interface with one method for a user logout event.
 */
package evlaria.account;

public interface UserEventsListener {
    void onUserLoggedOut();
}
