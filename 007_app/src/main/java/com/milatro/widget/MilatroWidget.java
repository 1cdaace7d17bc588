package com.milatro.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.video.MilatroVideoTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The calls the widget shows, by call id, and whether the user is in a call. The app gives it its
 * client and MilatroListener: the widget tells the listener the client's connection events and
 * the state changes of incoming calls. An incoming call rings and shows a notification whose
 * reject action starts RejectCallService; both stop once it is answered here, and when the call
 * ends (here or by the server) it is dropped.
 */
public class MilatroWidget implements MilatroConnectionListener, MilatroCall.MilatroCallListener, MilatroCall2.MilatroCallListener {
    private static final String CHANNEL_ID = "com.milatro.widget.incoming_call";

    public static final ConcurrentHashMap<String, MilatroCall> callMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, MilatroCall2> callMap2 = new ConcurrentHashMap<>();

    private static MilatroWidget instance;

    private final Context context;
    private boolean inCall;
    private MilatroListener listener;

    private MilatroWidget(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MilatroWidget getInstance(Context context) {
        if (instance == null) {
            instance = new MilatroWidget(context);
        }
        return instance;
    }

    public boolean isInCall() {
        return inCall;
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    /** The widget listens to the client's connection and incoming calls and tells the listener. */
    public void setClient(MilatroClient client, MilatroListener listener) {
        this.listener = listener;
        client.setConnectionListener(this);
    }

    /** Rings and shows the incoming call notification, whose reject action names the call. */
    private void showIncomingCall(Context context, String callId, String from) {
        setInCall(true);
        RingtoneUtils.getInstance(context).startRinging();
        Intent reject = new Intent(context, RejectCallService.class).putExtra(Constant.PARAM_CALL_ID, callId);
        PendingIntent rejectIntent = PendingIntent.getService(context, 0, reject, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Incoming call")
                .setContentText(from)
                .setOngoing(true)
                .addAction(android.R.drawable.sym_call_missed, "Reject", rejectIntent);
        notificationManager.notify(Constant.INCOMING_CALL_NOTIFICATION_ID, builder.build());
    }

    /** A call the widget holds is over: forgets it, stops ringing and clears the notification. */
    private void drop(Map<String, ?> calls, String callId, Context context) {
        if (calls.remove(callId) == null) {
            return;
        }
        hideIncomingCall(context);
        setInCall(false);
    }

    /** Stops ringing and clears the incoming call notification. */
    private void hideIncomingCall(Context context) {
        RingtoneUtils.getInstance(context).stopRinging();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constant.INCOMING_CALL_NOTIFICATION_ID);
    }

    @Override
    public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
        listener.onConnectionConnected();
    }

    @Override
    public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
        listener.onConnectionDisconnected();
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        listener.onConnectionError(error);
    }

    @Override
    public void onRequestNewToken(MilatroClient client) {
        listener.onRequestNewToken();
    }

    /** Keeps and shows the call before telling the caller it rings. */
    @Override
    public void onIncomingCall(MilatroCall call) {
        callMap.put(call.getCallId(), call);
        call.setCallListener(this);
        showIncomingCall(call.getContext(), call.getCallId(), call.getFrom());
        call.ringing(null);
    }

    @Override
    public void onIncomingCall2(MilatroCall2 call) {
        callMap2.put(call.getCallId(), call);
        call.setCallListener(this);
        showIncomingCall(call.client.getContext(), call.getCallId(), call.getFrom());
        call.ringing(null);
    }

    @Override
    public void onCustomMessage(String from, JSONObject data) {
    }

    @Override
    public void onTopicMessage(String from, JSONObject data) {
    }

    @Override
    public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
        if (state == MilatroCall.SignalingState.ENDED) {
            drop(callMap, call.getCallId(), call.getContext());
        }
        listener.onCallStateChange(call, state);
    }

    @Override
    public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
        if (state == MilatroCall2.SignalingState.ANSWERED) {
            hideIncomingCall(call.client.getContext());
        } else if (state == MilatroCall2.SignalingState.ENDED) {
            drop(callMap2, call.getCallId(), call.client.getContext());
        }
        listener.onCallStateChange2(call, state);
    }

    /** Answered, rejected or ended on another device of the user, the call is over here. */
    @Override
    public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
        if (state != MilatroCall.SignalingState.RINGING) {
            drop(callMap, call.getCallId(), call.getContext());
        }
        listener.onCallStateChange(call, state);
    }

    @Override
    public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
        if (state != MilatroCall2.SignalingState.RINGING) {
            drop(callMap2, call.getCallId(), call.client.getContext());
        }
        listener.onCallStateChange2(call, state);
    }

    @Override
    public void onError(MilatroCall call, int code, String description) {
    }

    @Override
    public void onError(MilatroCall2 call, int code, String description) {
    }

    /** Answered here: the call goes on, but no longer rings or shows as incoming. */
    @Override
    public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
        if (state == MilatroCall.MediaState.CONNECTED) {
            hideIncomingCall(call.getContext());
        }
    }

    @Override
    public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
    }

    @Override
    public void onLocalStream(MilatroCall call) {
    }

    @Override
    public void onRemoteStream(MilatroCall call) {
    }

    @Override
    public void onRemoteStream(MilatroCall2 call) {
    }

    @Override
    public void onVideoTrackAdded(MilatroVideoTrack track) {
    }

    @Override
    public void onCallInfo(MilatroCall call, JSONObject info) {
    }

    @Override
    public void onCallInfo(MilatroCall2 call, JSONObject info) {
    }
}
