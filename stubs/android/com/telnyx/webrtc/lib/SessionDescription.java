// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// an SDP offer or answer.
package com.telnyx.webrtc.lib;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
