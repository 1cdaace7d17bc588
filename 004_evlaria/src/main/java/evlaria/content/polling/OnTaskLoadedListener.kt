/*
 * Declares callbacks for a task loaded from the database or fetched remotely.
 */
package evlaria.content.polling

import evlaria.models.tasks.Task

internal interface OnTaskLoadedListener {

    fun onTaskLoadedFromDb(task: Task)

    fun onTaskFetchedFromRemote(task: Task)

}
