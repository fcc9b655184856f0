/*
 * Completes the remote deferred once a description is applied; on failure, anything awaiting it
 * gets IllegalStateException with a fixed message.
 */
package com.sydedex.app

import kotlinx.coroutines.CompletableDeferred

internal class RemoteDescriptionObserver(private val remote: CompletableDeferred<Unit>) : NativeSip.Observer() {
    override fun onSetSuccess() {
        remote.complete(Unit)
    }

    override fun onSetFailure(error: String?) {
        remote.completeExceptionally(IllegalStateException("Invalid call description"))
    }
}
