/*
 * Turns a push trigger into an action as a WorkManager job, using the product, binding and event
 * id from its input data. It checks that the input binding still matches the stored one and that a
 * session identity exists, then fetches the event from the service. Call events go to NativeCalls,
 * and every other kind becomes a notification on a channel chosen by product and kind. Binding and
 * identity are read again after the fetch, so a change during the request drops the event. An id
 * is stored in "push_seen" only after the notification is posted, so a post that did not happen
 * can run again.
 */
package com.sydedex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PushEventWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // An unknown or missing product name makes valueOf throw, and that ends the job with
        // success rather than retry, since the same input would fail again.
        val product = runCatching {
            Product.valueOf(inputData.getString("product").orEmpty())
        }.getOrElse { return Result.success() }
        val pushBinding = inputData.getString("binding")
        val prefs = applicationContext.getSharedPreferences("push_device", Context.MODE_PRIVATE)
        // A null binding in the input passes only when no binding is stored for the product;
        // stored "b1" against input "b2" drops the event.
        if (pushBinding != prefs.getString("${product.name}_binding", null)) return Result.success()
        val sessions = SessionStore(applicationContext)
        val identity = sessions.identity(product) ?: return Result.success()
        val api = ServiceApi(sessions)
        val id = inputData.getString("eventId") ?: return Result.success()
        val seen = applicationContext.getSharedPreferences("push_seen", Context.MODE_PRIVATE)
        if (seen.getBoolean(id, false)) return Result.success()
        val event = try {
            api.request(product, "/push/events/$id")
        } catch (e: ServiceHttpException) {
            // Auth failures and gone events are final; anything else is retried.
            if (e.status in listOf(401, 403, 404, 410)) return Result.success()
            return Result.retry()
        } catch (e: Exception) {
            return Result.retry()
        }
        // Drop the event if the session or push binding changed while it was being fetched.
        val currentIdentity = sessions.identity(product) ?: return Result.success()
        val currentBinding = prefs.getString("${product.name}_binding", null)
        if (currentIdentity != identity || pushBinding != currentBinding) return Result.success()
        // An event whose product field differs from the input product is ignored, even though it
        // came from that product's endpoint.
        if (event.optString("product") != product.name) return Result.success()
        if (event.optString("kind") == "incoming_sip") {
            NativeCalls.wake(applicationContext, sourceId = event.optString("entityId"))
            return Result.success()
        }
        if (event.optString("kind") == "call_cancelled") {
            // A cancel hangs up only a call that is still ringing and whose sourceId matches the
            // event's entityId; a cancel for any other call does nothing.
            if (NativeCalls.state.value.phase == "ringing" && NativeCalls.state.value.sourceId == event.optString("entityId"))
                NativeCalls.hangup(applicationContext)
            return Result.success()
        }
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Kinds are grouped into channels per product; for example, "voicemail" yields
        // "<product>_calls", and a missing or unknown kind falls into the account channel.
        val channelId = "${product.name}_${
            when (event.optString("kind")) {
                "otp_code", "otp_refund", "otp_failure" -> "otp"
                "sms" -> "messages"
                "missed_call", "voicemail" -> "calls"
                "support" -> "support"
                else -> "account"
            }
        }"
        // The label is picked from the channel suffix, so this must stay in step with the kind
        // grouping above.
        val label = when {
            channelId.endsWith("otp") -> "OTP activity"
            channelId.endsWith("messages") -> "Messages"
            channelId.endsWith("calls") -> "Missed calls & voicemail"
            channelId.endsWith("support") -> "Support replies"
            else -> "Account decisions"
        }
        manager.createNotificationChannel(
            NotificationChannel(channelId, label, NotificationManager.IMPORTANCE_DEFAULT).apply {
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                )
                enableVibration(true)
            }
        )
        val open = Intent(applicationContext, MainActivity::class.java).putExtra("push_product", product.name)
            .putExtra("push_event", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code comes from the event id, so each event keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the code repeats.
        val pending = PendingIntent.getActivity(
            applicationContext, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.sydedex_logo)
            .setContentTitle(event.optString("title"))
            .setContentText(event.optString("message"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(event.optString("message")))
            .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        // A secure lock screen shows this generic version instead of the event title and message.
        builder.setPublicVersion(
            NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.sydedex_logo).setContentTitle("Sydedex")
                .setContentText("New account activity").build()
        )
        if (event.optString("kind") == "otp_code") {
            val copy = Intent(applicationContext, MainActivity::class.java).putExtra("push_product", product.name)
                .putExtra("push_event", id).putExtra("push_copy", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // PendingIntents that differ only in extras are treated as equal, so the copy action
            // needs its own request code to avoid replacing the open intent.
            builder.addAction(0, "Copy code", PendingIntent.getActivity(
                applicationContext, (id + "copy").hashCode(), copy, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // While notifications are disabled, nothing is posted and the id stays unseen.
        if (NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
            try {
                // The product tag plus id hash means a repeated event replaces its earlier
                // notification; a SecurityException leaves the id unseen but still reports
                // success.
                manager.notify(product.name, id.hashCode(), builder.build())
                seen.edit().putBoolean(id, true).apply()
            } catch (_: SecurityException) {
            }
        }
        return Result.success()
    }
}
