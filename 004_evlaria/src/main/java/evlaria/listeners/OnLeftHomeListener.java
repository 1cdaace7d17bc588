package evlaria.listeners;

/**
 * The host app's listener told when the driver left home.
 */
public interface OnLeftHomeListener {
    void onUserLeftHome();
}
