/*
 * Write side of the in-memory break store: add, update, remove.
 */
package evlaria.content.breaks

import evlaria.models.Break

interface BreakMemoryUpdater {
    fun addBreak(breakItem: Break)
    fun updateBreak(breakItem: Break)
    fun removeBreak(id: Long)
}
