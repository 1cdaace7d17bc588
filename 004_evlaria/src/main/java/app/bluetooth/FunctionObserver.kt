/*
 * Wraps a lambda as a LiveData Observer; every value, including null, goes straight to it.
 */
package app.bluetooth

import androidx.lifecycle.Observer

class FunctionObserver<T>(private val block: (T?) -> Unit) : Observer<T> {

    override fun onChanged(t: T?) {
        block.invoke(t)
    }

}
