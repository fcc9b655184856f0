// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// a microphone source that holds nothing.
package com.telnyx.webrtc.lib;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
