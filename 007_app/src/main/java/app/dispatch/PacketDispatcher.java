package app.dispatch;

import com.milatro.MilatroClient;

import app.socket.SocketEvent;
import app.signaling.RequestHandler;
import app.state.SdkState;

import java.nio.ByteBuffer;
import java.util.Objects;

/***
 * Routes incoming packets of the Milatro TCP connection.
 * Splits received bytes into binary packets
 * (2-byte prefix + 4-byte length + 2-byte event type + payload),
 * and passes each complete packet to the registered RequestHandler.
 * Also holds the reconnect flag and the back-off delay.
 */
public final class PacketDispatcher {
    public MilatroClient client;

    public boolean reconnect = true;
    /**
     * Milliseconds. It is doubled after each reconnect sleep, capped at 5000, and reset to 500
     * after a successful connect.
     */
    public int reconnectDelay = 500;

    public PacketDispatcher(MilatroClient client) {
        this.client = client;
    }

    /***
     *Grắp sự kiện & đẩy vào Handler
     */
    public final void dispatch(SocketEvent data, SocketConnection connection) {
        synchronized (SdkState.listenerLock) {
            // The lock covers only this null check, not the handling below.
            if (connection == null) {
                // Drop the packet when there is no connection.
                return;
            }
        }
        // Any received packet counts as activity, even one with no handler, so IdleWatchdog leaves a
        // receiving connection open.
        connection.lastActivity = System.currentTimeMillis();
        Objects.toString(data);

        // Packets whose type has no registered handler are dropped. A handler's exception is
        // caught so it does not end the caller's read loop.
        RequestHandler eventHandler = RequestHandler.handlers.get(data.type); // đẩy luồng vào đúng handler
        if (eventHandler != null) {
            try {
                eventHandler.handle(this.client, data);
            } catch (Exception e) {
                e.printStackTrace();
                eventHandler.toString();
            }
        } else {
            data.toString();
        }
    }

    /***
     * Parses incoming socket bytes into complete packets and dispatches each one.
     * Discards 2 bytes of magic prefix, reads 4-byte length, then 2-byte type.
     * If the buffer holds less than 8 bytes or an incomplete payload, waits for more data.
     */
    public final void readPackets(SocketConnection connection, ByteBuffer buffer) {
        // Fewer than 8 bytes means even the header is incomplete, so parsing stops and the bytes
        // stay for the next read.
        while (buffer.remaining() > 0 && buffer.remaining() >= 8) {
            // Mark position so we can rewind if payload is incomplete
            buffer.mark();
            byte[] discard = new byte[2];
            buffer.get(discard); // Discard 2-byte magic prefix

            int packetLength = buffer.getInt(); // 4-byte payload length from server

            short eventType = buffer.getShort(); // 2-byte event type code

            SocketEvent data = new SocketEvent(eventType);
            // A length of 0 or less dispatches the packet without a payload. For example, a header
            // of 40 with 25 bytes left rewinds and waits.
            if (packetLength > 0) {
                if (buffer.remaining() < packetLength) {
                    // Payload not yet fully received - rewind and wait for more bytes
                    buffer.reset();
                    return;
                }
                byte[] bytes = new byte[packetLength];
                if (packetLength > 0) {
                    buffer.get(bytes);
                }
                data.payload = bytes;
                data.length = packetLength;
            }
            dispatch(data, connection);
        }
    }
}
