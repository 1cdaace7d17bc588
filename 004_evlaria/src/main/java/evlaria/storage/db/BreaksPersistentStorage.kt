/*
 * Declares a contract for storing, reading, updating, removing and clearing Break records, looked
 * up by Long id.
 */
package evlaria.storage.db

import evlaria.models.Break

interface BreaksPersistentStorage {

    val breaks: Collection<Break>
    fun getBreakById(breakId: Long): Break?

    fun addBreak(breakItem: Break)

    fun updateBreak(breakItem: Break)

    fun removeBreak(breakId: Long)

    fun clearBreaks()
}
