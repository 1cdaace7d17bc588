/*
 * Runs the wrapped lambda each time run is called.
 */
package app.shift

internal class ActionRunnable(private val block: () -> Unit) : Runnable {

    override fun run() {
        block()
    }

}
