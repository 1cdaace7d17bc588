/*
 * Single-method listener that receives a progress value as a plain int.
 */
package evlaria.connection.http.callbacks;

public interface ProgressListener {
    void progress(int progress);
}
