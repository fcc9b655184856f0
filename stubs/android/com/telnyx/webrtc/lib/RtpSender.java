// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// the sender of one added track.
package com.telnyx.webrtc.lib;

public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmf = new DtmfSender();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmf;
    }
}
