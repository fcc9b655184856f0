// Stand-in for Firebase Cloud Messaging's client (FCM needs Google Play services and Google's servers):
// hands out this install's registration token; messages are delivered by whoever calls the service.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val value = "fcm-" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(value)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
