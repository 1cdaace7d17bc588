package com.milatro.widget;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The calls the widget shows, by call id, and whether the user is in a call.
 */
public class MilatroWidget {
    public static final ConcurrentHashMap<String, MilatroCall> callMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, MilatroCall2> callMap2 = new ConcurrentHashMap<>();

    private static MilatroWidget instance;

    private final Context context;
    private boolean inCall;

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
}
