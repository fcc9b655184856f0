/*
 * Suspends until remote setup completes, rethrowing any failure it holds.
 */
package com.sydedex.app

import kotlinx.coroutines.CompletableDeferred

internal suspend fun NativeSip.awaitRemote(remote: CompletableDeferred<Unit>) = remote.await()
