package com.sydedex.app

import kotlinx.coroutines.delay

// Retransmits the response once a second, eight times, while the call is still unacknowledged.
internal suspend fun NativeSip.resendInvite(call: NativeSip.Message) {
    repeat(8) {
        delay(1000)
        // Rechecked every round, so a replaced invite or acknowledgement skips the remaining
        // sends.
        if (invite === call && !acknowledged) send(response)
    }
}
