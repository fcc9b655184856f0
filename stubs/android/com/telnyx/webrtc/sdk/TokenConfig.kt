// Stand-in for the Telnyx voice SDK's login settings (the SDK talks to Telnyx's cloud, which is not
// reachable here): kept as given.
package com.telnyx.webrtc.sdk

class TokenConfig(
    val sipToken: String,
    val sipCallerIDName: String?,
    val sipCallerIDNumber: String?,
    val fcmToken: String?,
    val ringtone: Any?,
    val ringBackTone: Int?,
    val autoReconnect: Boolean,
)
