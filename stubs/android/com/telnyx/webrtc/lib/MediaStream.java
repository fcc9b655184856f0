// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// a plain type that only appears in observer callbacks.
package com.telnyx.webrtc.lib;

public class MediaStream {
    MediaStream() {}
}
