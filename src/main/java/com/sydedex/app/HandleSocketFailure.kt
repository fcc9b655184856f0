/*
 * Same reset as a clean close, applied when the current socket fails instead.
 */
package com.sydedex.app

import okhttp3.WebSocket

internal suspend fun NativeSip.handleSocketFailure(webSocket: WebSocket) {
    if (socket !== webSocket) return
    registered = false
    socket = null
    registerTimer?.cancel()
    if (!closed) if (outgoing != null) outgoing?.transportLost() else finish()
}
