package evlaria.content;

/**
 * Receives the result of an SDK operation.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
