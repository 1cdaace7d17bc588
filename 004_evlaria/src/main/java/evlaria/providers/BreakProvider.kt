package evlaria.providers

import androidx.lifecycle.LiveData
import evlaria.models.Break

/**
 * The driver's breaks, and the one going on.
 */
interface BreakProvider : BreakListProvider {
    val activeBreak: LiveData<Break?>

    fun getBreak(id: Long): Break? = breaks.firstOrNull { it.id == id }
}
