/*
 * Enumerates polling request kinds, each carrying a numeric id.
 */
package evlaria.content.polling

internal enum class PollingRequestType(val id: Int) {

    REQUEST_GET_OPEN_TASKS(1)
}
