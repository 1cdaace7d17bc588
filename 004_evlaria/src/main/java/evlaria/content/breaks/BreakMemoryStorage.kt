/*
 * Break provider that can also replace its held breaks in bulk.
 */
package evlaria.content.breaks

import evlaria.models.Break
import evlaria.providers.BreakProvider

interface BreakMemoryStorage : BreakProvider {
    fun updateBreaks(breaks: Collection<Break>)
}
