/*
 * Abstraction supplying separate executors for disk, network, computation and main-thread work.
 */
package evlaria.util

import java.util.concurrent.Executor

interface Executors {
    fun disk(): Executor

    fun network(): Executor

    fun computation(): Executor

    fun mainThread(): Executor
}
