package com.milatro.widget;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

/**
 * Connection and call state callbacks raised by the widget.
 */
public interface MilatroListener {

    /**
     * được gọi khi kết nối với server thành công
     */
    void onConnectionConnected();

    /**
     * được gọi khi kết nối với server bị gián đoạn
     */
    void onConnectionDisconnected();

    /**
     * được gọi khi Access Token đã hết hạn và cần truyền một Access Token mới
     */
    void onRequestNewToken();

    /**
     * được gọi khi mất kết nối với server do lỗi Access Token
     */
    void onConnectionError(MilatroError milatroError);

    /**
     * Signaling state updates for MilatroCall.
     */
    void onCallStateChange(MilatroCall milatroCall, MilatroCall.SignalingState signalingState);

    /**
     * Signaling state updates for MilatroCall2.
     */
    void onCallStateChange2(MilatroCall2 milatroCall2, MilatroCall2.SignalingState signalingState);
}
