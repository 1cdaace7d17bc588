/*
 * Contract for fetching the shift history, which may come back null, and the relative path of its
 * endpoint.
 */
package evlaria.history

import evlaria.shift.Shift

interface ShiftsHistoryApi {
    fun fetchShiftsHistory(): List<Shift>?

    companion object {
        /******** api paths ********/
        const val SHIFTS_API_PATH = "/shifts"
    }
}
