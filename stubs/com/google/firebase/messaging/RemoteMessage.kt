// Stand-in for Firebase Cloud Messaging's RemoteMessage: the address, id and data of a message, and
// its notification payload, null when it has none.
package com.google.firebase.messaging

class RemoteMessage(
    val to: String?,
    val messageId: String?,
    val data: Map<String, String>,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)

    class Builder(private val to: String) {
        private var messageId: String? = null
        private var data: Map<String, String> = emptyMap()

        fun setMessageId(messageId: String) = apply { this.messageId = messageId }

        fun setData(data: Map<String, String>) = apply { this.data = data }

        fun build() = RemoteMessage(to, messageId, data)
    }
}
