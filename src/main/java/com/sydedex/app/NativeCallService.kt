/*
 * Puts the app in the foreground for the length of a call and keeps a single call notification up
 * to date. Each start first chooses by intent action: "decline" hangs up at once, while any action
 * other than "answer" registers the call from the metadata extra. The service then reads one
 * snapshot of NativeCalls.state and builds the notification from it. Ringing calls also get a
 * full-screen intent and Answer and Decline buttons. The companion helpers start the service with
 * startForegroundService, which is why onStartCommand ends in startForeground.
 */
package com.sydedex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the app in the foreground during a call with the call notification. A plain start (with or
 * without push metadata) registers the calling route; the "answer" command only refreshes the
 * notification and "decline" hangs up.
 */
class NativeCallService : Service() {
    /**
     * Binding is not supported, so the service runs only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Decline returns before any notification is built or posted.
        if (intent?.action == "decline") {
            NativeCalls.hangup(applicationContext)
            return START_NOT_STICKY
        }
        // A null intent also passes this check, because null != "answer". A restart without an
        // intent would therefore register with null metadata.
        if (intent?.action != "answer") NativeCalls.register(applicationContext, intent?.getStringExtra("metadata"))
        // The state is read once, after register. Later phase changes reach the notification only
        // when the service is started again.
        val call = NativeCalls.state.value
        val manager = getSystemService(NotificationManager::class.java)
        // This runs on every start. Android keeps the settings of a channel that already exists,
        // so repeated calls are harmless.
        manager.createNotificationChannel(
            NotificationChannel("native_calls", "Calls", NotificationManager.IMPORTANCE_HIGH),
        )
        // Request code 0 belongs to the plain "open call screen" intent. The ringing actions use
        // codes 1 and 2, so they stay distinct PendingIntents.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, NativeCallActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A blank caller falls back to the app name. Phase "ringing" shows "Incoming call" and
        // "idle" shows "Connecting call". Any other phase, for example "active", shows "Call in
        // progress".
        val builder = NotificationCompat.Builder(this, "native_calls")
            .setSmallIcon(R.drawable.sydedex_logo)
            .setContentTitle(call.caller.ifBlank { "Sydedex" })
            .setContentText(
                when (call.phase) {
                    "ringing" -> "Incoming call"
                    "idle" -> "Connecting call"
                    else -> "Call in progress"
                },
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
        // The full-screen intent lets the call screen appear over the lock screen while the call
        // rings.
        if (call.phase == "ringing") {
            // Answer opens the call screen, which asks for the microphone if needed; each action
            // has its own request code, because extras do not count when intents are matched.
            val answer = Intent(this, NativeCallActivity::class.java).putExtra("answer", true)
            builder.setFullScreenIntent(open, true)
                .addAction(0, "Answer", PendingIntent.getActivity(
                    this, 1, answer, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "Decline", PendingIntent.getService(
                    this, 2, Intent(this, NativeCallService::class.java).setAction("decline"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // Id 1 is used every time, so each start replaces the same notification instead of adding
        // another.
        ServiceCompat.startForeground(this, 1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        // Not sticky: after the process is killed the service is not recreated without an intent.
        return START_NOT_STICKY
    }

    companion object {
        /**
         * The metadata extra is added even when it is null, and getStringExtra then returns null.
         */
        fun start(context: Context, metadata: String? = null) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, NativeCallService::class.java).putExtra("metadata", metadata),
            )
        }

        /**
         * Only "answer" and "decline" are handled specially. Any other action takes the register
         * path in onStartCommand.
         */
        fun command(context: Context, action: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, NativeCallService::class.java).setAction(action),
            )
        }
    }
}
