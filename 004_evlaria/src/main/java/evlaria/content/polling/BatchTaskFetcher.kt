/*
 * Declares a hook that fetches a collection of task ids together.
 */
package evlaria.content.polling

internal interface BatchTaskFetcher {

    fun batchGetTasks(taskIds: Collection<Long>)
}
