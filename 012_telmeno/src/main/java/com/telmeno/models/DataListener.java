package com.telmeno.models;

/**
 * Callback for each produced Measurement and for changes of the active state.
 */
public interface DataListener {
    public void onEvent(Measurement measurement);
    public void onActiveChanged(boolean isActive);
}
