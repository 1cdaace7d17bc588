/*
 * Declares storage for customers: adding one that must not be null, and looking one up by id,
 * which may return null.
 */
package evlaria.storage.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Customer;

public interface CustomerStorage {

    void addCustomer(@NonNull Customer customer);
    @Nullable Customer getCustomerById(long id);
}
