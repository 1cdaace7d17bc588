package evlaria.driver.model.result

import evlaria.models.tasks.Task

data class FindTaskResult(val task: Task?, val error: Error? = null){
    /**
     * Both must hold: a task paired with an error still counts as a failure.
     */
    val success
        get() = task != null && error == null

    enum class Error{
        /** the SDK is not authenticated with the servers */
        NOT_LOGGED_IN,

        /** the SDK is not online on the dispatcher */
        NOT_ONLINE,

        /** there isn't any ongoing task */
        TASK_NOT_FOUND,
    }
}
