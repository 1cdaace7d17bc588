package evlaria.models.configuration.barcode

import evlaria.models.Task

/**
 * Supplies match and reject pattern sets; the per-task overloads default to the task-independent
 * sets.
 */
interface BarcodeRegexProvider {

    fun getBarcodeMatchRegex(): Collection<String>

    fun getBarcodeMatchRegex(task: Task): Collection<String> {
        // by default fall back to the task-independent match regex
        return getBarcodeMatchRegex()
    }

    fun getBarcodeRejectRegex(): Collection<String>

    fun getBarcodeRejectRegex(task: Task): Collection<String> {
        // by default fall back to the task-independent reject regex
        return getBarcodeRejectRegex()
    }

}
