/*
 * Runs a background loop that closes the watched SocketConnection once nothing has arrived for
 * longer than the SDK timeout plus 15 seconds, checking every 15 seconds. SocketConnection
 * replaces the connection field on each reconnect, and clearing running ends the loop after the
 * current sleep.
 */
package app.dispatch;

import app.state.SdkState;

public final class IdleWatchdog extends Thread {

    public boolean running = false;
    public SocketConnection connection;

    @Override // java.lang.Thread
    public final void run() {
        this.running = true;
        while (this.running) {
            SocketConnection socketConnection = this.connection;
            // Close the connection when nothing was received for longer than the timeout plus 15 s
            if (socketConnection != null && socketConnection.isSocketOpen() && System.currentTimeMillis() - this.connection.lastActivity > SdkState.timeout.intValue() + 15000) {
                this.connection.closeAll();
            }
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
