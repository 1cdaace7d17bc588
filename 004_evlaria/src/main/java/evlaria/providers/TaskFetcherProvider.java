/*
 * Hands out the TaskFetcher object, declared as never null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.content.polling.TaskFetcher;

public interface TaskFetcherProvider {
    @NonNull
    TaskFetcher getTaskFetcher();
}
