/*
 * Suspends until local setup completes, rethrowing any failure it holds.
 */
package com.sydedex.app

import kotlinx.coroutines.CompletableDeferred

internal suspend fun NativeSip.awaitLocal(local: CompletableDeferred<Unit>) = local.await()
