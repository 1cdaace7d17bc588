/*
 * One-shot observer of the tasks-loaded live data: on the first change it unregisters itself, then
 * asks the task fetcher to retrieve tasks if allowed.
 */
package app.core;

import androidx.lifecycle.Observer;

import evlaria.BringgSDKClient;
import evlaria.models.tasks.Task;

import java.util.Collection;

public class TasksLoadedObserver implements Observer<Collection<Task>> {
    public final BringgSDKClient client;

    public TasksLoadedObserver(final BringgSDKClient client) {
        this.client = client;
    }

    @Override
    public void onChanged(final Collection<Task> tasks) {
        // Removing the observer first keeps later emissions from starting another fetch.
        client.taskMemoryUpdater.getTasksLoadedLiveData().removeObserver(this);
        client.getTaskFetcher().retrieveTasksIfAllowed();
    }
}
