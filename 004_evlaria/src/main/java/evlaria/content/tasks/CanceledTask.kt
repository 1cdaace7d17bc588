/*
 * Pairs a canceled task with the reason it was canceled, which may be absent.
 */
package evlaria.content.tasks

import evlaria.models.CancellationReason
import evlaria.models.Task

internal data class CanceledTask(val task: Task, val cancellationReason: CancellationReason?)
