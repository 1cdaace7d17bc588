package evlaria.reporting;

import androidx.annotation.NonNull;

import java.util.Collection;

/** Sends analytics events (to the analytics back end of the host, or the SDK's own). */
public interface EventReporter {
    void report(@NonNull Collection<EventReport> events);
}
