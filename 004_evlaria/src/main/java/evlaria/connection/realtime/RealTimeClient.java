package evlaria.connection.realtime;

import evlaria.connection.CredentialChangeListener;

/**
 * The SDK's realtime link to the server: it follows the user's credentials, connects while the
 * driver may receive events, and carries location reports.
 */
public interface RealTimeClient extends CredentialChangeListener, ReportableLocationRealTime {

    void connect();

    void disconnect();

    /** The server accepted this driver's subscription on the current connection. */
    boolean isSubscribed();

    /** When the server last sent anything (milliseconds since the epoch, 0 before the first event). */
    long getLastEventTime();
}
