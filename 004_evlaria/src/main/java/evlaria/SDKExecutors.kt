/*
 * Groups four executors for disk, network, computation and main-thread work, and also serves as a
 * NetworkBackgroundExecutor that sends requests to the network pool.
 */
package evlaria

import android.os.Handler
import android.os.Looper

import evlaria.connection.NetworkBackgroundExecutor
import evlaria.util.Executors

import java.util.concurrent.Executor

open class SDKExecutors(private val diskExecutor: Executor,
                        private val networkExecutor: Executor,
                        private val computationExecutor: Executor,
                        private val mainThreadExecutor: Executor) : Executors, NetworkBackgroundExecutor {
  constructor() : this(
      diskExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(),
      networkExecutor = java.util.concurrent.Executors.newFixedThreadPool(
          Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 5))),
      computationExecutor = java.util.concurrent.Executors.newFixedThreadPool(3),
      mainThreadExecutor = MainThreadExecutor()
  )

  private class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    // Posts to the main looper's queue, so the command runs later on the main thread even when it
    // is called from that thread.
    override fun execute(command: Runnable) {
      handler.post(command)
    }
  }

  override fun disk(): Executor {
    return diskExecutor
  }

  override fun network(): Executor {
    return networkExecutor
  }

  override fun computation(): Executor {
    return computationExecutor
  }

  override fun mainThread(): Executor {
    return mainThreadExecutor
  }

  override fun executeNetworkRequest(runnable: Runnable) = network().execute(runnable)

}
