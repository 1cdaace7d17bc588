package evlaria.contents;

/**
 * Gets the result of a request made for the host; null when the request failed.
 */
public interface Callback<T> {
    void onResult(T result);
}
