/*
 * Declares callbacks for a client's connection: connecting and disconnecting with a reconnecting
 * flag, errors, requests for a new token, incoming calls of the MilatroCall and MilatroCall2
 * kinds, and custom and topic messages given as JSON with their sender.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Connection state of a client and the events the server pushes outside a conversation.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);

    void onCustomMessage(String from, JSONObject data);

    void onTopicMessage(String from, JSONObject data);
}
