package com.sydedex.app

import com.telnyx.webrtc.lib.PeerConnection
import kotlinx.coroutines.delay

// Polls until ICE candidate gathering has finished.
internal suspend fun NativeSip.waitForIceGathering() {
    // A null pc never matches COMPLETE, so this loops until cancelled.
    while (pc?.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) delay(50)
}
