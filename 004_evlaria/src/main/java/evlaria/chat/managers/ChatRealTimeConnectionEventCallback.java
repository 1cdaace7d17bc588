/*
 * Bridges real-time connection events to the chat polling handler. A connect, reconnect or
 * subscribe event each calls stopPolling. A disconnect calls scheduleDelayedPoll, so polling is
 * asked for only while the real-time channel is down.
 */
package evlaria.chat.managers;

import app.chat.conversation.ChatPollingHandler;

import androidx.annotation.NonNull;

import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;

public class ChatRealTimeConnectionEventCallback implements RealTimeConnectionEventCallback {

    @NonNull
    public final ChatPollingHandler connectionHandler;


    public ChatRealTimeConnectionEventCallback(@NonNull final ChatPollingHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void onRealTimeConnected() {
        connectionHandler.stopPolling();
    }

    @Override
    public void onRealTimeReconnected() {
        connectionHandler.stopPolling();
    }

    @Override
    public void onRealTimeSubscribed() {
        connectionHandler.stopPolling();
    }

    @Override
    public void onRealTimeDisconnected() {
        // Asks for a delayed poll rather than an immediate one; the next connect, reconnect or
        // subscribe event calls stopPolling again.
        connectionHandler.scheduleDelayedPoll();
    }
}
