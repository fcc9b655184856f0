// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// constraints that are ignored.
package com.telnyx.webrtc.lib;

public class MediaConstraints {}
