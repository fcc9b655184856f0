/*
 * Connects Firebase push messaging to WorkManager jobs and a per-install device id kept in the
 * "push_device" preferences. register schedules PushRegistrationWorker both at once and
 * periodically. receive checks incoming message data against the stored per-product binding and a
 * saved session before queuing a PushEventWorker named after the event id. clear drops a product's
 * binding and notifications, then registers again, while revoke asks the product's server to
 * unregister this device by deviceId.
 */
package com.sydedex.app

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject

object PushWork {
    /**
     * Bridges the Firebase token Task into a coroutine; the isActive checks skip resuming a
     * continuation that is already cancelled or completed.
     */
    suspend fun firebaseToken(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }.addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
    }

    /**
     * Creates a random UUID on first use and saves it with commit, which writes synchronously, so
     * later calls return the same id.
     */
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("push_device", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("id", it).commit()
        }
    }

    /**
     * REPLACE restarts the one-off registration on every call, while KEEP leaves an existing
     * periodic job (15 minutes, the WorkManager minimum) in place.
     */
    fun register(context: Context) {
        val work = WorkManager.getInstance(context)
        work.enqueueUniqueWork("push-register", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<PushRegistrationWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        work.enqueueUniquePeriodicWork("push-register-periodic", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<PushRegistrationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }

    fun receive(context: Context, data: Map<String, String>) {
        // A missing or unknown product name makes valueOf throw, and runCatching turns that into
        // an early return.
        val product = runCatching { Product.valueOf(data["product"].orEmpty()) }.getOrNull() ?: return
        val eventId = data["eventId"].orEmpty()
        val binding = data["binding"].orEmpty()
        // Requires exactly 36 hex digits or hyphens, the length of a UUID string, because eventId
        // becomes part of the unique work name.
        if (!Regex("[a-fA-F0-9-]{36}").matches(eventId)) return
        // Only events for the stored binding of a product with a saved session are handled
        val installed = context.getSharedPreferences("push_device", Context.MODE_PRIVATE).getString("${product.name}_binding", null)
        if (binding != installed || SessionStore(context).read(product) == null) return
        val request = OneTimeWorkRequestBuilder<PushEventWorker>()
            .setInputData(workDataOf("product" to product.name, "eventId" to eventId, "binding" to binding))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        // Expedited work is requested only on API 31 and above; when expedited quota runs out, the
        // job runs as ordinary work.
        if (Build.VERSION.SDK_INT >= 31) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        // KEEP ignores a repeated delivery of the same eventId while earlier work for it is still
        // pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork("push-event-$eventId", ExistingWorkPolicy.KEEP, request.build())
    }

    fun clear(context: Context, product: Product) {
        context.getSharedPreferences("push_device", Context.MODE_PRIVATE).edit().remove("${product.name}_binding").apply()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Notifications are matched by a tag equal to the product name, and cancel needs both the
        // tag and the id.
        manager.activeNotifications.filter { it.tag == product.name }.forEach { manager.cancel(it.tag, it.id) }
        register(context)
    }

    @Throws(IOException::class, JSONException::class)
    suspend fun revoke(context: Context, product: Product, token: String, binding: String) {
        // Otp uses the /api/mobile prefix and every other product uses /api, giving for example
        // host + "/api/push/devices/unregister".
        val path = if (product == Product.Otp) "/api/mobile" else "/api"
        val connection = URL(product.host + path + "/push/devices/unregister").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 5_000; connection.readTimeout = 5_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token"); connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(
                    JSONObject().put("deviceId", deviceId(context)).put("binding", binding).toString()
                        .toByteArray()
                )
            }
            // Success and auth rejections (401/403) are both accepted
            val status = connection.responseCode
            // Any other status throws IllegalStateException through error, and that includes
            // redirects, because following them is turned off.
            if (status !in 200..299 && status != 401 && status != 403) error("Check failed.")
        } finally {
            // Runs on both success and failure.
            connection.disconnect()
        }
    }
}
