/*
 * A Runnable that, when run, calls clearBreaks on the fetcher's breaks storage.
 */
package polling.reset;

import evlaria.content.polling.SdkTaskFetcher;

public final class BreakResetTask implements Runnable {
   public final SdkTaskFetcher fetcher;
   public BreakResetTask(SdkTaskFetcher fetcher) {
      this.fetcher = fetcher;
   }

   public final void run() {
      this.fetcher.breaksStorage.clearBreaks();
   }
}
