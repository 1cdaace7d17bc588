/*
 * Adds a single break to the fetcher's breaks storage when run.
 */
package polling.reset

import evlaria.content.polling.SdkTaskFetcher
import evlaria.models.Break

internal class BreakSaveRunnable(
        private val fetcher: SdkTaskFetcher,
        private val breakModel: Break
) : Runnable {

    override fun run() {
        fetcher.breaksStorage.addBreak(breakModel)
    }

}
