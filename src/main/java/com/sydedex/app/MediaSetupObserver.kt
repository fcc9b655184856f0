/*
 * Turns a set-description callback into the local deferred: success completes it, failure fails it
 * with a fixed message.
 */
package com.sydedex.app

import kotlinx.coroutines.CompletableDeferred

internal class MediaSetupObserver(private val local: CompletableDeferred<Unit>) : NativeSip.Observer() {
    override fun onSetSuccess() {
        local.complete(Unit)
    }

    override fun onSetFailure(error: String?) {
        local.completeExceptionally(IllegalStateException("Media setup failed"))
    }
}
