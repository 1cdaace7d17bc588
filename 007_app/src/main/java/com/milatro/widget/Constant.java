/*
 * Shared keys for call-related intent extras, plus the fixed id of the incoming-call notification.
 */
package com.milatro.widget;

public class Constant {
    public static final String PARAM_REQUEST_ID = "request_id";
    public static final String PARAM_CALL_ID = "call_id";
    public static final String PARAM_CALL_CONFIG = "call_config";

    public static final String PARAM_CALL_SIGNAL_STATE = "call_signal_state";
    public static final String PARAM_CALL_MEDIA_STATE = "call_media_state";
    public static final String PARAM_ANSWER = "answer";

    /**
     * RejectCallService cancels by this id, so the notification must be posted with it.
     */
    public static final int INCOMING_CALL_NOTIFICATION_ID = 10021987;
}
