/*
 * Callback for reacting once an endpoint selection has been saved.
 */
package evlaria.account;

public interface EndPointChangeListener {
    void onEndpointSaved();
}
