/*
 * Supplies ad hoc barcode match patterns from the current configuration. For a task, it uses the
 * most specific non-empty set: the task configuration first, then the tag configuration, then the
 * global ad hoc set. Reject patterns are always empty, so only match rules limit ad hoc barcodes.
 */
package evlaria.models.configuration.barcode

import androidx.annotation.VisibleForTesting
import evlaria.models.Task
import evlaria.providers.ConfigProvider
import evlaria.util.annotations.Mockable

@Mockable
class AdHocBarcodeRegexProvider(
    private val configProvider: ConfigProvider,
) : BarcodeRegexProvider {

    override fun getBarcodeMatchRegex(): HashSet<String> {
        return configRegex
    }

    override fun getBarcodeMatchRegex(task: Task): Set<String> {
        // An empty set counts as unset, whether it is configured empty or missing from the map,
        // and falls through to the next level.
        val taskConfigRegex = getTaskConfigRegex(task.taskConfigurationId)
        if (taskConfigRegex.isNotEmpty()) return taskConfigRegex
        val tagConfigRegex = getTagConfigRegex(task.tagId)
        return tagConfigRegex.ifEmpty { configRegex }
    }

    override fun getBarcodeRejectRegex(): Set<String> {
        // reject regex not used
        return emptySet()
    }

    override fun getBarcodeRejectRegex(task: Task): Set<String> {
        return emptySet()
    }

    /**
     * This is read again on every access, so it follows whatever configuration the provider holds
     * at that moment.
     */
    @VisibleForTesting
    val configRegex: HashSet<String>
        get() = configProvider.configuration.adHocScanningConfig.adHocScanRegexMatchSet

    @VisibleForTesting
    fun getTaskConfigRegex(taskConfigurationId: Long): Set<String> {
        val config = configProvider.configuration.taskActionsConfig[taskConfigurationId]
        return config?.adHocScanRegexMatchSet ?: emptySet()
    }

    @VisibleForTesting
    fun getTagConfigRegex(tagId: Long): Set<String> {
        val config = configProvider.configuration.tagActionsConfig[tagId]
        return config?.adHocScanRegexMatchSet ?: emptySet()
    }

}
