// Stand-in for the Telnyx WebRTC media engine (a device: no audio hardware or network media here):
// the callbacks of creating and setting descriptions.
package com.telnyx.webrtc.lib;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
