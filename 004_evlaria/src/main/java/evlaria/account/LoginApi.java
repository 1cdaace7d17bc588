package evlaria.account;

import evlaria.LoginActions;

/**
 * The logins the host offers, and logging out.
 */
public interface LoginApi extends LoginActions, LogoutApi {
}
