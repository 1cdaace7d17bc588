package evlaria.models;

/**
 * What tasks are ordered by.
 */
public interface TaskComparable {
    long getId();

    long getPriority();

    long getRunId();
}
