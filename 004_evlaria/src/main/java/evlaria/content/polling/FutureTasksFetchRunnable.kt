/*
 * Reads the future-tasks response from the fetcher's tasks API on whichever thread runs this
 * runnable. It then posts that response, with the callback, to the fetcher's handler on the main
 * thread.
 */
package evlaria.content.polling

import evlaria.connection.http.callbacks.FetchFutureTasksCallback
import evlaria.connection.http.models.WrappedResponse

internal class FutureTasksFetchRunnable(
    private val fetcher: SdkTaskFetcher,
    private val callback: FetchFutureTasksCallback) : Runnable {

    override fun run() {

        val result: WrappedResponse = fetcher.tasksApi.futureTasks

        fetcher.executors.let {

            it.mainThread().execute {

                fetcher.handleFutureTasksResponse(result, callback)
            }
        }
    }
}
