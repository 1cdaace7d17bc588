/*
 * Contract for starting or ending a break by id, each returning a result.
 */
package evlaria.content.breaks

interface BreakActions {
    fun startBreak(id: Long): BreakActionResult
    fun endBreak(id: Long): BreakActionResult
}
