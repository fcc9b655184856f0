/*
 * Suspends until the answer completes, returning it or rethrowing its failure.
 */
package com.sydedex.app

import com.telnyx.webrtc.lib.SessionDescription
import kotlinx.coroutines.CompletableDeferred

internal suspend fun NativeSip.awaitAnswer(answer: CompletableDeferred<SessionDescription>) = answer.await()
