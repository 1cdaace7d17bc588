/*
 * LiveData observer that hands each Event's content to the callback only on first read, skipping
 * null events and null content.
 */
package evlaria.util.event

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<out T>> {
    override fun onChanged(event: Event<out T>?) {
        event?.contentIfNotHandled?.let {
            onEventUnhandledContent(it)
        }
    }
}
