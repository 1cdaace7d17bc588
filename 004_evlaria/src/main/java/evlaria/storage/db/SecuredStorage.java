/*
 * Declares storage for a user, which getUser returns or leaves null.
 */
package evlaria.storage.db;

import androidx.annotation.Nullable;

import evlaria.models.User;

public interface SecuredStorage {

    void addUser(User user);
    void updateUser(User user);
    @Nullable User getUser();
}
