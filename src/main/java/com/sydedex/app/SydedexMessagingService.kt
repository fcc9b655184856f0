package com.sydedex.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM data messages: call pushes go to native calling, every other push to PushWork. */
class SydedexMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (!NativeCalls.providerPush(applicationContext, message.data, message.sentTime)) PushWork.receive(applicationContext, message.data)
    }

    override fun onNewToken(token: String) {
        PushWork.register(applicationContext)
    }
}
