// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// a media track that accepts every change.
package com.telnyx.webrtc.lib;

public class MediaStreamTrack {
    private final String kind;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void dispose() {}
}
