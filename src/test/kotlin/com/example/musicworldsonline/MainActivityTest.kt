/*
 * Drives MainActivity under Robolectric from outside and checks each link between the app and its
 * web page. It covers start-up loading, runtime permissions, the back key, the menu that sends
 * test messages, the file chooser, WebView permission requests, page scripts, image downloads and
 * the Android bridge's answers. Each test gets a fresh activity from start(), and callBridge calls
 * bridge methods by reflection, as page JavaScript would. The download test runs a local HTTP
 * server and changes SDK_INT, and it always restores both.
 */
package com.example.musicworldsonline

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs create, start, resume and visible, so onCreate's page load, bridges and
     * permission request have all happened.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Вызов метода моста так, как его вызывает страница
    private fun callBridge(activity: MainActivity, bridge: String, method: String, vararg args: String): Any? {
        val target = shadowOf(activity.webView).getJavascriptInterface(bridge)
        // Methods are matched by name only, taking the first one found; every argument is passed
        // as a String.
        val found = target.javaClass.methods.first { it.name == method }
        // Lets the call through when the bridge object's class is not public.
        found.isAccessible = true
        return found.invoke(target, *args)
    }

    @Test
    fun startLoadsTheWebAppWithItsBridges() {
        val webView = start().findViewById<WebView>(R.id.webView)
        assertEquals("https://webapp.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidDownloader"))
    }

    @Test
    fun startLogsTheFcmToken() {
        start()
        // The token Task is already complete, so result can be read at once; the log must hold
        // exactly one FCM_TOKEN line with it.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf("Token -> $token"), ShadowLog.getLogsForTag("FCM_TOKEN").map { it.msg })
    }

    @Test
    fun asksOnlyForThePermissionsNotYetGranted() {
        val application = RuntimeEnvironment.getApplication()
        // Camera is granted beforehand, so the request under code 123 must list only the rest, in
        // this order.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val request = shadowOf(start()).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertArrayEquals(arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
        ), request.requestedPermissions)

        // Once everything is granted, a second start must ask for nothing.
        shadowOf(application).grantPermissions(*request.requestedPermissions)
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = start()
        // Back is sent as a full down and up pair, the way a real key press arrives.
        fun pressBack() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        shadowOf(activity.webView).setCanGoBack(true)
        pressBack()
        // With history, back calls goBack once and keeps the activity open.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        pressBack()
        // Without history the goBack count stays at 1 and the activity finishes instead.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuSendsTestMessagesToTheToken() {
        val activity = start()
        // Idling lets the posted menu inflation run before the action bar's menu is read.
        ShadowLooper.idleMainLooper()
        val menu = activity.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        val messaging = FirebaseMessaging.getInstance()
        // getInstance always returns the same object, so its list can hold messages sent earlier;
        // it is emptied before counting.
        messaging.sentMessages.clear()
        for (title in listOf("Test Call Notification", "Test Message Notification")) {
            // Items are found by their visible title, so renaming one breaks this lookup.
            val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
            assertTrue(activity.onOptionsItemSelected(item))
        }
        assertEquals(2, messaging.sentMessages.size)
        // The destructuring follows the send order: the call item was selected first.
        val (call, message) = messaging.sentMessages
        // The call goes to this device's own token and must carry a message id.
        assertEquals(messaging.token.result, call.to)
        assertNotNull(call.messageId)
        assertEquals(mapOf("type" to "call", "title" to "Входящий звонок", "body" to "John Doe вызывает вас"), call.data)
        assertEquals(mapOf("type" to "message", "title" to "Новое сообщение", "body" to "John Doe: Привет!"), message.data)
    }

    // On a device the WebView provider parses the chooser's result; Robolectric has no provider.
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserHandsTheResultToThePage() {
        val activity = start()
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // The params are built by hand, and createIntent returns one fixed Intent, so the started
        // activity can be compared with it.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = chooser
        }
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        // This is the client MainActivity installed on its WebView, so the activity's own wiring
        // is tested.
        val chromeClient = shadowOf(activity.webView).webChromeClient
        val photo = Uri.parse("content://media/external/images/media/5")

        assertTrue(chromeClient.onShowFileChooser(activity.webView, callback, params))
        // The chooser must be started for a result through the activity's launcher.
        assertEquals(chooser, shadowOf(activity).nextStartedActivityForResult.intent)
        // receiveResult delivers the result for that Intent to the launcher, which answers the
        // stored callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), received.single())
        // After answering, uploadMessage must be cleared so that a later chooser starts fresh.
        assertNull(activity.uploadMessage)

        chromeClient.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        // A cancelled choice still answers the callback, with null, so the second entry is null.
        assertEquals(listOf(null), received.drop(1))
    }

    @Test
    fun pageGetsCameraAndMicrophone() {
        val granted = mutableListOf<String>()
        // The hand-made request records what is granted, and deny does nothing, so an empty list
        // would mean nothing was granted.
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://webapp.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted.addAll(resources) }
            override fun deny() {}
        }
        shadowOf(start().webView).webChromeClient.onPermissionRequest(request)
        // Both resources are granted, in the order they were requested.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }

    @Test
    fun scriptsRunInTheLoadedPage() {
        val webView = start().webView
        // No script runs at start; scripts are added only after a page finishes loading.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        // onPageFinished is called directly on the installed WebViewClient, as the WebView would
        // after a load.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://webapp.example")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Android.showInAppMessage("))
    }

    @Test
    fun downloadImageSavesToPicturesOrQueuesBelowQ() {
        val image = byteArrayOf(1, 2, 3, 4)
        // Port 0 lets the system pick a free port; /a.jpg answers with the four test bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.jpg") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/a.jpg"
            val activity = start()
            val resolver = shadowOf(activity.contentResolver)
            val saved = ByteArrayOutputStream()
            // The resolver shadow gives the first inserted row id 1, so the bytes written for this
            // item land in saved.
            val item = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1")
            resolver.registerOutputStream(item, saved)

            // At the default SDK the image goes through MediaStore: a row in Pictures, then the
            // bytes, then IS_PENDING set to 0.
            callBridge(activity, "AndroidDownloader", "downloadImage", url)
            val inserted = resolver.insertStatements.single().contentValues
            assertEquals("Pictures", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            assertArrayEquals(image, saved.toByteArray())
            val update = resolver.updateStatements.single()
            assertEquals(item, update.uri)
            assertEquals(0, update.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
            assertEquals("Image saved", ShadowToast.getTextOfLatestToast())

            // A file URL neither inserts a new row nor queues a download.
            callBridge(activity, "AndroidDownloader", "downloadImage", "file:///sdcard/a.jpg")
            val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            assertEquals(1, resolver.insertStatements.size)
            assertEquals(0, downloads.requestCount)

            // Below Q the same URL goes to DownloadManager, with its destination in the public
            // Pictures folder and no MediaStore insert.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
            callBridge(activity, "AndroidDownloader", "downloadImage", url)
            assertEquals(1, downloads.requestCount)
            assertEquals(Uri.parse(url), shadowOf(downloads.getRequest(0)).uri)
            val folder = shadowOf(downloads.getRequest(0)).destination?.path?.let { File(it).parentFile }
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder)
            assertEquals(1, resolver.insertStatements.size)
        } finally {
            // SDK_INT is a static field that later tests see, so it is put back even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun androidBridgeAnswersThePage() {
        val activity = start()
        // ANDROID_ID is set to a known value so that getDeviceId can be compared with it.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // isAndroid must answer true, getDeviceId the secure ANDROID_ID, and getFromAndroid a
        // fixed marker string.
        assertEquals(true, callBridge(activity, "Android", "isAndroid"))
        assertEquals("device-1", callBridge(activity, "Android", "getDeviceId"))
        assertEquals("androidApp", callBridge(activity, "Android", "getFromAndroid"))

        // showInAppMessage must show an AlertDialog with this title and message and an OK positive
        // button.
        callBridge(activity, "Android", "showInAppMessage", "Концерт", "Начало в 20:00")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Концерт", shadowOf(dialog).title)
        assertEquals("Начало в 20:00", shadowOf(dialog).message)
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }
}
