/*
 * Declares the callback fired once the location client has connected.
 */
package evlaria.location.updates;

public interface LocationConnectionCallback {
    void onLocationClientConnected();
}
