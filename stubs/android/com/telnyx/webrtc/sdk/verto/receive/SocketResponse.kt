// Stand-in for the Telnyx voice SDK's socket messages (the SDK talks to Telnyx's cloud, which is not
// reachable here): a status with the message's method and result.
package com.telnyx.webrtc.sdk.verto.receive

import com.telnyx.webrtc.sdk.model.SocketStatus
import java.util.UUID

class SocketResponse(val status: SocketStatus, val data: ReceivedMessageBody?)

class ReceivedMessageBody(val method: String?, val result: Any?)

class InviteResponse(val callId: UUID, val callerIdNumber: String)
