/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications and forwards refreshed
 * registration tokens to MainActivity. onMessageReceived reads the type, title and body from the
 * message and builds one PendingIntent that opens MainActivity with the payload attached. It then
 * sends that intent to one of three show methods, chosen by type. Each show method first registers
 * its own channel through createNotificationChannel and then posts under a fixed id, so each type
 * keeps at most one visible notification.
 */
package com.example.musicworldsonline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap
import timber.log.Timber

/**
 * Firebase calls these overrides on a background thread, so all work here is synchronous and
 * builds no UI.
 */
class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    companion object {
        /**
         * These three ids are both the notify() ids and the PendingIntent request codes, so each
         * type gets one notification slot and one PendingIntent slot.
         */
        private const val CALL_NOTIFICATION_ID = 1
        private const val MESSAGE_NOTIFICATION_ID = 2
        private const val DEFAULT_NOTIFICATION_ID = 3
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each new token is passed straight to MainActivity.sendTokenToWebView; nothing here
        // stores it, so that call is the only place that receives it.
        MainActivity.sendTokenToWebView(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        
        Timber.d("Message received: %s", message.data)
        
        // Получаем данные уведомления
        val notificationType = message.data["type"] ?: "message"
        // The title and body come first from the notification payload, then from the data map,
        // then from a fixed fallback. A data-only message {"type":"call","title":"X"} gives type
        // "call", title "X" and an empty body. A message with no "type" key is treated as
        // "message".
        val title = message.notification?.title ?: message.data["title"] ?: "Новое уведомление"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        
        // Создаем PendingIntent для открытия приложения
        val intent = if (notificationType == "call") {
            // Для звонков можно добавить специальный интент
            Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK works only together with NEW_TASK, and together they clear the
                // existing task, so tapping always starts MainActivity fresh.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Добавляем дополнительные данные для обработки звонков
                putExtra("notification_type", notificationType)
                // The data map is copied into a java.util.HashMap so putExtra can take it as a
                // Serializable; the receiving side has to read it back as a HashMap<String,
                // String>.
                putExtra("notification_data", HashMap(message.data))
            }
        } else {
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("notification_type", notificationType)
                putExtra("notification_data", HashMap(message.data))
            }
        }
        
        // Each notification type uses its notification id as the request code, so with
        // FLAG_UPDATE_CURRENT a new message updates only the extras of its own type's notification.
        // The mutability flag is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            when (notificationType) { "call" -> CALL_NOTIFICATION_ID; "message" -> MESSAGE_NOTIFICATION_ID; else -> DEFAULT_NOTIFICATION_ID },
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Настраиваем уведомление в зависимости от типа
        when (notificationType) {
            "call" -> {
                // Any type other than "call" or "message" goes to the default branch, matching the
                // request-code mapping above.
                showCallNotification(title, body, pendingIntent)
            }
            "message" -> {
                showMessageNotification(title, body, pendingIntent)
            }
            else -> {
                showDefaultNotification(title, body, pendingIntent)
            }
        }
    }

    /**
     * Shows a call-style alert with a full-screen intent. It is built from the same PendingIntent
     * that opens the app when tapped.
     */
    private fun showCallNotification(title: String, body: String, pendingIntent: PendingIntent) {
        val channelId = "call_notification_channel"
        val channelName = "Calls"
        val channelDescription = "Notifications for incoming calls"
        
        // Создаем канал с ringtone
        createNotificationChannel(channelId, channelName, channelDescription, R.raw.call_ringtone, NotificationManager.IMPORTANCE_HIGH, AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        
        // On API 26 and above, the channel's importance and sound decide how the notification
        // behaves. setPriority and setSound on the builder only take effect on older releases.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(pendingIntent, true) // Важно для входящих звонков
            .setTimeoutAfter(30000) // Автоматически убираем через 30 секунд
            .setSound(Uri.parse("android.resource://${packageName}/${R.raw.call_ringtone}")) // Кастомный звук
            .setContentIntent(pendingIntent)
            .build()
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is fixed, a second call replaces the first one in place instead of
        // stacking.
        notificationManager.notify(CALL_NOTIFICATION_ID, notification)
    }

    /**
     * Shows a heads-up message alert. It differs from the call path in having no full-screen
     * intent and no timeout, in its category, and in its lock-screen visibility.
     */
    private fun showMessageNotification(title: String, body: String, pendingIntent: PendingIntent) {
        val channelId = "message_notification_channel"
        val channelName = "Messages"
        val channelDescription = "Notifications for new messages"
        
        // Создаем канал с кастомным звуком сообщений
        createNotificationChannel(channelId, channelName, channelDescription, R.raw.message_sound, NotificationManager.IMPORTANCE_HIGH, AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
        
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setSound(Uri.parse("android.resource://${packageName}/${R.raw.message_sound}")) // Кастомный звук
            .setContentIntent(pendingIntent)
            .build()
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A newer message overwrites the previous message notification, since they share
        // MESSAGE_NOTIFICATION_ID.
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification)
    }

    /**
     * Shows the default notification. It sets no sound on the builder, so below API 26 it plays no
     * custom sound, and at IMPORTANCE_DEFAULT it makes sound but does not pop up as heads-up.
     */
    private fun showDefaultNotification(title: String, body: String, pendingIntent: PendingIntent) {
        val channelId = "default_notification_channel"
        val channelName = "Default"
        val channelDescription = "Default notifications"
        
        // Создаем канал с кастомным звуком
        createNotificationChannel(channelId, channelName, channelDescription, R.raw.notification_sound, NotificationManager.IMPORTANCE_DEFAULT, AudioAttributes.USAGE_NOTIFICATION)
        
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pendingIntent)
            .build()
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(DEFAULT_NOTIFICATION_ID, notification)
    }

    /**
     * Registers one channel with a custom sound built as a resource URI from the raw id. The call
     * runs again on every notification, but once a channel id exists, Android keeps its importance
     * and sound and only updates its name and description. Changing the sound or importance later
     * therefore needs a new channel id.
     */
    private fun createNotificationChannel(channelId: String, channelName: String, channelDescription: String, soundResourceId: Int, importance: Int, usage: Int) {
        // Channels exist only from API 26, so on older devices this method does nothing and the
        // builder settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
                enableLights(true)
                enableVibration(true)
                
                try {
                    val soundUri = Uri.parse("android.resource://${packageName}/$soundResourceId")
                    // CONTENT_TYPE_SONIFICATION plus the given usage tells the system which volume
                    // stream and audio focus rules to use: ringtone for calls, instant
                    // communication for messages.
                    val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(usage)
                        .build()
                    
                    setSound(soundUri, audioAttributes)
                } catch (e: Exception) {
                    // Если звук не удалось установить, канал все равно создастся
                    Timber.e(e, "Error setting sound for channel %s", channelId)
                }
            }
            
            // The typed getSystemService overload needs no cast and exists from API 23, which is
            // already covered by the API 26 check.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Registers two channels in one pass, "call_channel" and "message_channel", with the same
     * sounds and importance as the show methods use. The show methods post to the
     * *_notification_channel ids, so these settings apply only to notifications posted under these
     * two ids.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Канал для звонков с высоким приоритетом
            val callChannel = NotificationChannel(
                "call_channel",
                "Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming calls notifications"
                enableLights(true)
                enableVibration(true)
                // The sound is given here together with its AudioAttributes, because a channel
                // accepts a sound only in that form and keeps it fixed after creation.
                setSound(Uri.parse("android.resource://${packageName}/${R.raw.call_ringtone}"), AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build())
            }
            
            // Канал для сообщений с высоким приоритетом
            val messageChannel = NotificationChannel(
                "message_channel",
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New messages notifications"
                enableLights(true)
                enableVibration(true)
                setSound(Uri.parse("android.resource://${packageName}/${R.raw.message_sound}"), AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build())
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            // createNotificationChannel does nothing new for an id that already exists, so calling
            // this more than once is harmless.
            notificationManager.createNotificationChannel(callChannel)
            notificationManager.createNotificationChannel(messageChannel)
        }
    }
}
