// Stand-in for the Telnyx voice SDK's socket message methods (the SDK talks to Telnyx's cloud, which
// is not reachable here).
package com.telnyx.webrtc.sdk.model

enum class SocketMethod(val methodName: String) {
    LOGIN("login"),
    INVITE("telnyx_rtc.invite"),
    BYE("telnyx_rtc.bye"),
}
