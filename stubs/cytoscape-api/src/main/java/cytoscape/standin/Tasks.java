package cytoscape.standin;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.work.FinishStatus;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.SynchronousTaskManager;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.TaskObserver;

// Stand-in for the Cytoscape 3 desktop's task managers: runs each task of an iterator in turn on the calling thread, reporting to the console; the synchronous one also hands a failure back to its caller.
public final class Tasks implements SynchronousTaskManager<Object> {
    private final List<String> messages;
    private final boolean rethrow;
    private FinishStatus lastStatus;

    Tasks() {
        this(new ArrayList<>(), false);
    }

    private Tasks(List<String> messages, boolean rethrow) {
        this.messages = messages;
        this.rethrow = rethrow;
    }

    /** A synchronous task manager reporting into the same messages, whose failures reach the caller. */
    Tasks synchronous() {
        return new Tasks(messages, true);
    }

    @Override
    public void execute(TaskIterator iterator) {
        execute(iterator, null);
    }

    @Override
    public void execute(TaskIterator iterator, TaskObserver observer) {
        FinishStatus status = FinishStatus.getSucceeded();
        Monitor monitor = new Monitor();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            try {
                task.run(monitor);
                if (observer != null && task instanceof ObservableTask)
                    observer.taskFinished((ObservableTask) task);
            } catch (Exception e) {
                monitor.showMessage(TaskMonitor.Level.ERROR, task.getClass().getSimpleName() + " failed: " + e);
                e.printStackTrace();
                status = FinishStatus.newFailed(task, e);
                break;
            }
        }
        synchronized (this) {
            lastStatus = status;
        }
        if (observer != null)
            observer.allFinished(status);
        if (rethrow && status.getException() != null)
            throw status.getException() instanceof RuntimeException ? (RuntimeException) status.getException()
                    : new IllegalStateException(status.getException().getMessage(), status.getException());
    }

    /** How the last job ended. */
    public synchronized FinishStatus getLastStatus() {
        return lastStatus;
    }

    /** The titles, status lines and messages tasks have reported so far. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void record(String line) {
        synchronized (messages) {
            messages.add(line);
        }
        System.err.println("[task] " + line);
    }

    private final class Monitor implements TaskMonitor {
        @Override
        public void setTitle(String title) {
            record(title);
        }

        @Override
        public void setStatusMessage(String message) {
            record(message);
        }

        @Override
        public void setProgress(double progress) {
        }

        @Override
        public void showMessage(Level level, String message) {
            record(level + ": " + message);
        }
    }
}
