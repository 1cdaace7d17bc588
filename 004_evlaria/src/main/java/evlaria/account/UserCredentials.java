package evlaria.account;

import evlaria.location.activityDetection.UserProvider;

/**
 * User's current credential management.
 */
public interface UserCredentials extends CredentialsActionsProvider, CredentialsProvider, UserProvider {
}
