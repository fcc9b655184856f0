// Stand-in for the Telnyx voice SDK's client (the SDK talks to Telnyx's cloud, which is not reachable
// here): connect answers with a LOGIN message; push metadata given to connect delivers that call's
// INVITE (call_id and caller_number from the metadata JSON); calls made or accepted are active at once;
// endCall ends a call with DONE and a BYE message.
package com.telnyx.webrtc.sdk

import android.content.Context
import com.telnyx.webrtc.sdk.model.CallState
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.model.SocketStatus
import com.telnyx.webrtc.sdk.verto.receive.InviteResponse
import com.telnyx.webrtc.sdk.verto.receive.ReceivedMessageBody
import com.telnyx.webrtc.sdk.verto.receive.SocketResponse
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

class TelnyxClient(context: Context) {
    // Tests may emit here too, e.g. a remote BYE.
    val socketResponseFlow = MutableSharedFlow<SocketResponse>(extraBufferCapacity = 64)

    // What the app did, for tests to read.
    var tokenConfig: TokenConfig? = null
    val calls = mutableListOf<Call>()

    init {
        latest = this
    }

    fun connect(tokenConfig: TokenConfig, txPushMetaData: String? = null) {
        this.tokenConfig = tokenConfig
        message(SocketMethod.LOGIN, null)
        if (txPushMetaData == null) return
        val metadata = JSONObject(txPushMetaData)
        message(
            SocketMethod.INVITE,
            InviteResponse(UUID.fromString(metadata.getString("call_id")), metadata.optString("caller_number")),
        )
    }

    fun disconnect() {}

    fun disablePushNotification() {}

    fun acceptCall(callId: UUID, destinationNumber: String): Call =
        Call(callId, callId.toString()).also { calls += it }

    // The client state (the app's call record) stands for the control id Telnyx's cloud would give.
    fun newInvite(callerName: String, callerNumber: String, destinationNumber: String, clientState: String): Call =
        Call(UUID.randomUUID(), clientState).also { calls += it }

    // A call that was never accepted or made (a declined invite) just goes away.
    fun endCall(callId: UUID) {
        val call = calls.find { it.callId == callId && it.callStateFlow.value !is CallState.DONE } ?: return
        call.callStateFlow.value = CallState.DONE()
        message(SocketMethod.BYE, callId)
    }

    private fun message(method: SocketMethod, result: Any?) {
        socketResponseFlow.tryEmit(SocketResponse(SocketStatus.MESSAGERECEIVED, ReceivedMessageBody(method.methodName, result)))
    }

    companion object {
        // The client the app made last, for tests.
        var latest: TelnyxClient? = null
    }
}
