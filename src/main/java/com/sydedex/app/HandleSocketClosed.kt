/*
 * Clears registration when the current socket closes, then, unless closed, reports lost transport
 * or finishes.
 */
package com.sydedex.app

import okhttp3.WebSocket

internal suspend fun NativeSip.handleSocketClosed(webSocket: WebSocket) {
    // Callbacks from a replaced socket are ignored.
    if (socket !== webSocket) return
    registered = false
    socket = null
    registerTimer?.cancel()
    if (!closed) if (outgoing != null) outgoing?.transportLost() else finish()
}
