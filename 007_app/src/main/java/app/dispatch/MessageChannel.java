/*
 * Runs a sender thread that takes events from sendQueue one at a time and writes each through the
 * current SocketConnection. While the client does not report being connected, only an AUTHEN event
 * still goes out, and only if the socket itself is open. SocketConnection enqueues that event as
 * soon as its socket opens, so it can pass first. Every other event, and an AUTHEN with no open
 * socket, is parked in retryQueue. SocketConnection sets the connection field before each new
 * connection starts.
 */
package app.dispatch;

import com.milatro.MilatroClient;

import app.socket.RequestType;
import app.socket.SocketEvent;

import java.util.concurrent.LinkedBlockingQueue;

/***
 * High-level message router that sits between the application layer and SocketConnection.
 * Outgoing events are queued in sendQueue and forwarded through SocketConnection.sendPacket().
 * Events that cannot be sent (no active connection) are parked in retryQueue.
 */
public final class MessageChannel extends Thread {

    public final LinkedBlockingQueue<SocketEvent> sendQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<SocketEvent> retryQueue = new LinkedBlockingQueue<>();
    public boolean running = false;
    public SocketConnection connection;
    public MilatroClient client;

    public MessageChannel(MilatroClient client) {
        this.client = client;
    }

    /**
     * Called from other threads, such as SocketConnection's io-thread. The queue has no explicit
     * capacity, so put returns at once.
     */
    public final void enqueue(SocketEvent event) {
        try {
            this.sendQueue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override // java.lang.Thread
    public final void run() {
        // Returns at once if the loop is already running, so a second call to run does not start a
        // second consumer of sendQueue.
        if (this.running) {
            return;
        }
        this.running = true;
        while (this.running) {
            try {
                SocketEvent outgoing = this.sendQueue.take();
                if (this.connection == null || !this.client.isConnected()) {
                    if (outgoing.type == RequestType.AUTHEN.value) {
                        SocketConnection socketConnection = this.connection;
                        if (socketConnection != null && socketConnection.isSocketOpen()) {
                            this.connection.sendPacket(outgoing);
                        } else {
                            this.retryQueue.put(outgoing);
                        }
                    } else {
                        this.retryQueue.put(outgoing);
                    }
                } else {
                    this.connection.sendPacket(outgoing);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
