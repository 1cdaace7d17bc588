package evlaria;

/**
 * Whether the SDK can reach its server now.
 */
public interface NetworkStateProvider {
    boolean isConnectionStatusOnline();

    boolean isConnectionStatusOffline();
}
