// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
// servers: this device's token is made once at random, and what is sent upstream is kept here,
// where the server would take it, so that it can be read back.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String> = Task(UUID.randomUUID().toString())

    val sentMessages = mutableListOf<RemoteMessage>()

    fun send(message: RemoteMessage) {
        sentMessages.add(message)
    }

    companion object {
        private val messaging by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = messaging
    }
}
