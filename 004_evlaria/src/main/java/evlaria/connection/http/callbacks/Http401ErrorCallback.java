/*
 * Callback interface whose one method, on401Error, carries no data about the request.
 */
package evlaria.connection.http.callbacks;

public interface Http401ErrorCallback {
    void on401Error();
}
