/*
 * Supplies the UserActionsApi, which is declared never to be null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.UserActionsApi;

public interface UserActionsApiProvider {
    @NonNull
    UserActionsApi getUserActionsApi();
}
