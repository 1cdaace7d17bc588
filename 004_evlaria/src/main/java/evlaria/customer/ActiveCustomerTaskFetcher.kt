/*
 * Fetch operations; only fetchTask reports its result back, through its callback.
 */
package evlaria.customer

public interface ActiveCustomerTaskFetcher {

    fun fetchAllTasks()

    fun fetchTask(id: Long, callback: FetchTaskCallback)
}
