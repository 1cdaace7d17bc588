/*
 * Wraps a no-argument lambda as a Runnable that calls it on each run.
 */
package app.core

internal class FunctionRunnable(
        val block: () -> Unit
) : Runnable {

    override fun run() {
        block.invoke()
    }

}
