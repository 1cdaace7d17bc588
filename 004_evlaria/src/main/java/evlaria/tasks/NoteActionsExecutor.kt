package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult

/**
 * Impl of note actions
 */
class NoteActionsExecutor {

    /**
     * Each run reports a NoteResult built with code 1 and both other fields null, whatever the
     * operation was.
     */
    class ResultNotifier(val callback: ResultCallback<NoteResult>) : Runnable {
        override fun run() = callback.onResult(NoteResult(null, 1, null))
    }

}
