// Stand-in for the Telnyx voice SDK's call (the SDK talks to Telnyx's cloud, which is not reachable
// here): active from the start; hold toggles HELD and ACTIVE; mute and DTMF are recorded.
package com.telnyx.webrtc.sdk

import com.telnyx.webrtc.sdk.model.CallState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class Call(val callId: UUID, val telnyxCallControlId: String?) {
    val callStateFlow = MutableStateFlow<CallState>(CallState.ACTIVE)

    // What the app did, for tests to read.
    var muted = false
    val digits = mutableListOf<String>()

    fun onHoldUnholdPressed(callId: UUID) {
        callStateFlow.value = if (callStateFlow.value == CallState.HELD) CallState.ACTIVE else CallState.HELD
    }

    fun dtmf(callId: UUID, tone: String) {
        digits += tone
    }

    fun setMuteState(muted: Boolean) {
        this.muted = muted
    }
}
