/*
 * Hands out the PollingService object, declared as never null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.content.polling.PollingService;

public interface TaskPollingServiceProvider {
    @NonNull
    PollingService getPollingService();
}
