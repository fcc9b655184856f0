// Stand-in for the Telnyx voice SDK's socket statuses (the SDK talks to Telnyx's cloud, which is not
// reachable here).
package com.telnyx.webrtc.sdk.model

enum class SocketStatus {
    MESSAGERECEIVED,
    ERROR,
    DISCONNECT,
}
