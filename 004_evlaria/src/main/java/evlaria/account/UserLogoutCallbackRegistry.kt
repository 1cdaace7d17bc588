/*
 * Lets internal code register a logout callback, and the callback may be null.
 */
package evlaria.account

import evlaria.UserLogoutCallback

internal interface UserLogoutCallbackRegistry {
    fun setUserLogoutCallback(userLogoutCallback: UserLogoutCallback?)
}
