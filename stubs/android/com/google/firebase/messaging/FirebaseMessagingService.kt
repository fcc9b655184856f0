// Stand-in for Firebase Cloud Messaging's service base class (FCM needs Google Play services and Google's servers):
// a plain Service whose callbacks the app overrides; a message reaches it when someone calls onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
