/*
 * Three no-argument notifications for online, offline and bad network connection states.
 */
package evlaria.connection.http.callbacks;

public interface NetworkConnectionCallback {
    void onNetworkConnectionOnline();
    void onNetworkConnectionOffline();
    void onNetworkBadConnection();
}
