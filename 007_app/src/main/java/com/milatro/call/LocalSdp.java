/*
 * Immutable pair of a session description's kind and its SDP text, handed to
 * CallListener.onLocalDescription.
 */
package com.milatro.call;

public class LocalSdp {
    public enum SdpType {
        OFFER,
        PRANSWER,
        ANSWER
    }

    public final SdpType type;
    public final String description;

    public LocalSdp(SdpType type, String description) {
        this.type = type;
        this.description = description;
    }
}
