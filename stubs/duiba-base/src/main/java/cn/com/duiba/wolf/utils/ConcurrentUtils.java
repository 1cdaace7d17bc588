// Stand-in for the maker's base library (cn.com.duiba): runs tasks on a pool and waits for all results.
package cn.com.duiba.wolf.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class ConcurrentUtils {

    private ConcurrentUtils() {
    }

    /** Results in task order; a task that threw gives null. */
    public static <T> List<T> submitTasksBlocking(ExecutorService executor, List<? extends Callable<T>> tasks)
            throws InterruptedException {
        List<Future<T>> futures = new ArrayList<>(tasks.size());
        for (Callable<T> task : tasks) {
            futures.add(executor.submit(task));
        }
        List<T> results = new ArrayList<>(tasks.size());
        for (Future<T> f : futures) {
            try {
                results.add(f.get());
            } catch (ExecutionException e) {
                results.add(null);
            }
        }
        return results;
    }
}
