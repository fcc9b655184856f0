/*
 * Turns the description creation callback into the answer deferred, so a suspended caller resumes
 * with the description or an exception.
 */
package com.sydedex.app

import com.telnyx.webrtc.lib.SessionDescription
import kotlinx.coroutines.CompletableDeferred

internal class MediaAnswerObserver(private val answer: CompletableDeferred<SessionDescription>) : NativeSip.Observer() {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null description leaves the deferred pending.
        sdp?.let(answer::complete)
    }

    override fun onCreateFailure(error: String?) {
        answer.completeExceptionally(IllegalStateException("Media answer failed"))
    }
}
