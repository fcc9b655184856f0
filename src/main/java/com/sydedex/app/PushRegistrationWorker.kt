/*
 * Background job that first sends any pending push revocations for each product, then, if any
 * product still has a session, fetches the Firebase messaging token and registers it with the
 * service for each signed-in product. Both phases share one SessionStore. A failure for one
 * product is recorded and the loop moves on to the next, and any recorded failure makes the job
 * ask WorkManager to retry.
 */
package com.sydedex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.json.JSONObject

class PushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val stores = SessionStore(applicationContext)
        var hasFailure = false
        Product.entries.forEach { product ->
            val revokeToken = stores.readRevocation(product) ?: return@forEach
            try {
                PushWork.revoke(
                    applicationContext,
                    product,
                    revokeToken,
                    stores.revocationBinding(product),
                )
                // The revocation is cleared only after revoke returns without throwing, so a
                // failed one stays pending for the retry.
                stores.finishRevocation(product)
            } catch (_: Exception) {
                hasFailure = true
            }
        }
        // With no session left, no token is needed, and the result reflects only the revocation
        // phase.
        val sessionsRemain = Product.entries.any { stores.read(it) != null }
        if (!sessionsRemain) {
            return if (hasFailure) Result.retry() else Result.success()
        }
        val token = try {
            // Bridges the Firebase Task callbacks into a suspension; the isActive checks skip
            // resuming a continuation that was already cancelled.
            suspendCancellableCoroutine<String> { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { value ->
                        if (continuation.isActive) continuation.resume(value)
                    }
                    .addOnFailureListener { error ->
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
            }
        } catch (_: Exception) {
            // Revocations cleared above are not sent again on the retry.
            return Result.retry()
        }
        val api = ServiceApi(stores)
        Product.entries.forEach { product ->
            if (stores.read(product) == null) return@forEach
            try {
                val snapshot = stores.identity(product)
                val response = api.request(
                    product,
                    "/push/devices",
                    JSONObject()
                        .put("deviceId", PushWork.deviceId(applicationContext))
                        .put("token", token)
                        .put("transport", "legacy_fcm_token"),
                )
                // The session changed while the request was running; don't store a stale binding.
                if (snapshot != stores.identity(product)) return@forEach
                // The binding is kept per product under "<name>_binding".
                applicationContext
                    .getSharedPreferences("push_device", Context.MODE_PRIVATE)
                    .edit()
                    .putString("${product.name}_binding", response.getString("binding"))
                    .apply()
            } catch (_: Exception) {
                hasFailure = true
            }
        }
        // One failed product retries the whole job, which registers every signed-in product again.
        return if (hasFailure) Result.retry() else Result.success()
    }
}
