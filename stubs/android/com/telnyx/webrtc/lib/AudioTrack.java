// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// an audio track.
package com.telnyx.webrtc.lib;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
        super("audio");
    }
}
