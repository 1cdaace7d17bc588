/*
 * Wraps a lambda as a LiveData Observer, forwarding each emitted value.
 */
package app.ui.observers

import androidx.lifecycle.Observer

internal class UiLiveDataObserver<T>(private val block: (T) -> Unit) : Observer<T> {

    override fun onChanged(t: T) {
        block.invoke(t)
    }
}
