// Stand-in for the Telnyx voice SDK's call states (the SDK talks to Telnyx's cloud, which is not
// reachable here).
package com.telnyx.webrtc.sdk.model

sealed class CallState {
    object ACTIVE : CallState()
    object HELD : CallState()
    object ERROR : CallState()
    class DONE : CallState()
}
