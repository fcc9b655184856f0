// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message and the time it was sent.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val sentTime: Long = System.currentTimeMillis())
