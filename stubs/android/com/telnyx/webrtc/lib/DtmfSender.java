// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// accepts every tone.
package com.telnyx.webrtc.lib;

public class DtmfSender {
    DtmfSender() {}

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        return true;
    }
}
