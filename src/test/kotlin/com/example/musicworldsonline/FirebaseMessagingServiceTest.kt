/*
 * Feeds RemoteMessages straight into the app's FirebaseMessagingService under Robolectric and
 * reads the posted notifications back through the NotificationManager shadow. The message type
 * picks the channel and the notification id. A call uses id 1 on the high-importance call channel,
 * a message or a missing type uses id 2, and another type such as news uses id 3. A newer message
 * with the same id therefore replaces the one shown. The tests also fix which title and body win,
 * and that a new token reaches the open page.
 */
package com.example.musicworldsonline

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own created service.
     */
    private val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
    private val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Every received message has no address and id 1; only data and the notification payload vary.
     */
    private fun receive(data: Map<String, String>, notification: RemoteMessage.Notification? = null) =
        service.onMessageReceived(RemoteMessage(null, "1", data, notification))

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun callRingsFullScreenAndOpensTheApp() {
        receive(mapOf("type" to "call", "title" to "Входящий звонок", "body" to "Анна"))
        val notification = shadowOf(notifications).getNotification(1)
        assertEquals("call_notification_channel", notification.channelId)
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        assertNotNull(notification.fullScreenIntent)
        assertEquals("Входящий звонок", notification.text(Notification.EXTRA_TITLE))
        val channel = notifications.getNotificationChannel("call_notification_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // The ringtone is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        assertEquals("android.resource://com.example.musicworldsonline/${R.raw.call_ringtone}", channel.sound.toString())

        // savedIntent is the Intent inside the tap's PendingIntent; it must open MainActivity with
        // the type and the whole data map as a serializable HashMap.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("call", tap.getStringExtra("notification_type"))
        assertEquals(hashMapOf("type" to "call", "title" to "Входящий звонок", "body" to "Анна"), tap.getSerializableExtra("notification_data"))

        // A message that arrives while the call is showing leaves the call's tap as it was.
        receive(mapOf("type" to "message"))
        assertEquals("call", shadowOf(notification.contentIntent).savedIntent.getStringExtra("notification_type"))
    }

    @Test
    fun typeChoosesTheNotification() {
        receive(mapOf("type" to "message"))
        assertEquals("message_notification_channel", shadowOf(notifications).getNotification(2).channelId)
        receive(mapOf("type" to "news"))
        assertEquals("default_notification_channel", shadowOf(notifications).getNotification(3).channelId)
        notifications.cancelAll()
        // Clearing first makes the null check on id 3 show that the typeless message did not use
        // it.
        receive(emptyMap())
        assertEquals("message_notification_channel", shadowOf(notifications).getNotification(2).channelId)
        assertNull(shadowOf(notifications).getNotification(3))
    }

    @Test
    fun payloadWinsOverDataAndFallsBack() {
        receive(mapOf("title" to "data title", "body" to "data body"), RemoteMessage.Notification("Заголовок", "Текст"))
        val shown = shadowOf(notifications).getNotification(2)
        assertEquals("Заголовок", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Текст", shown.text(Notification.EXTRA_TEXT))

        receive(emptyMap())
        // Same id 2 as before, so this notification replaced the payload one.
        val fallback = shadowOf(notifications).getNotification(2)
        assertEquals("Новое уведомление", fallback.text(Notification.EXTRA_TITLE))
        // With no payload and no data, the title falls back to a default and the text is empty,
        // not null.
        assertEquals("", fallback.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun newTokenReachesTheOpenPage() {
        // The activity is started first, so there is an open page whose WebView the token script
        // can be read from.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service.onNewToken("token-42")
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script.contains("window.sendFCMTokenToWebsite('token-42')"))
    }
}
