package evlaria.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.batch.BatchReporterFlushTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects items and hands them to the reporter in one batch, when maxItems are collected or
 * flushDelayMs after the first item of the batch came in, whichever is first.
 */
public class BatchReporter<TItem> {

    @NonNull public final Reporter<TItem> reporter;
    public final int maxItems;
    public final long flushDelayMs;
    @NonNull public final ArrayList<TItem> items = new ArrayList<>();
    @NonNull public final Timer timer = new Timer("batch_reporter", true);
    @Nullable public TimerTask timerTask;

    public BatchReporter(@NonNull Reporter<TItem> reporter, int maxItems, long flushDelayMs) {
        this.reporter = reporter;
        this.maxItems = maxItems;
        this.flushDelayMs = flushDelayMs;
    }

    public synchronized void add(@NonNull TItem item) {
        items.add(item);
        if (items.size() >= maxItems) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            flush();
        } else if (timerTask == null) {
            timerTask = new BatchReporterFlushTask(this);
            timer.schedule(timerTask, flushDelayMs);
        }
    }

    public synchronized void flush() {
        if (items.isEmpty()) return;
        ArrayList<TItem> batch = new ArrayList<>(items);
        items.clear();
        reporter.report(batch);
    }
}
