/*
 * Hosts a web app in one WebView and bridges it to Android. onCreate sets the night mode, plants a
 * debug log tree, stores a weak reference to this activity, configures and loads the WebView,
 * requests runtime permissions and fetches the FCM token. Two JavaScript bridges are registered: a
 * general one under "Android" and an image saver under "AndroidDownloader". addPageScripts injects
 * page scripts that send save-button clicks and window messages back into those bridges.
 * uploadMessage holds the page's pending file-chooser callback, which fileChooserLauncher
 * completes with the picked URIs or null and then clears.
 */
package com.example.musicworldsonline

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber
import java.lang.ref.WeakReference
import java.net.URL

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before setupWebView runs, so every method that touches it depends on
     * onCreate having reached that point.
     */
    lateinit var webView: WebView
    /**
     * Tags the runtime permission request made in checkAndRequestPermissions.
     */
    private val permissionRequestCode = 123
    /**
     * Pending file-chooser callback from the page; fileChooserLauncher hands it the picked URIs or
     * null, then resets it to null.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            // A cancelled picker or a missing intent still answers the callback with null; WebView
            // needs an answer before the page's file input will open a chooser again.
            if (result.resultCode == RESULT_OK && result.data != null) {
                // Получаем URI выбранных файлов
                val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                
                // parseResult can still give null, for example when the intent carries no URI, so
                // the callback gets null rather than being left unanswered.
                if (results != null) {
                    uploadMessage?.onReceiveValue(results)
                } else {
                    uploadMessage?.onReceiveValue(null)
                }
            } else {
                uploadMessage?.onReceiveValue(null)
            }
        } catch (e: Exception) {
            // Any failure while parsing or delivering is logged and answered with null, so the
            // page is not left waiting.
            Timber.e(e, "Error processing file choice: ${e.message}")
            uploadMessage?.onReceiveValue(null)
        } finally {
            // Cleared on every path, so a later chooser never reuses a callback that has already
            // been answered.
            uploadMessage = null
        }
    }

    /**
     * Lazy, so the client is built on first use in setupWebView rather than during construction.
     */
    private val chromeClient: ChromeClient by lazy {
        ChromeClient(this)
    }

    private val webClient: WebClient by lazy {
        WebClient()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the delegate applies the mode while the activity is being
        // created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The tree count check stops a second DebugTree from being planted when the activity is
        // recreated, which would print each log line twice.
        if (BuildConfig.DEBUG && Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }

        // Регистрируем текущую активность как singleton
        instanceRef = WeakReference(this)

        webView = findViewById(R.id.webView)
        // webView must be assigned first; setupWebView ends by starting the page load.
        setupWebView()
        checkAndRequestPermissions()

        // Получаем FCM токен
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                // Логируем токен только в отладочной сборке
                if (BuildConfig.DEBUG) {
                    Log.e("FCM_TOKEN","Token -> $token")
                }
            } else {
                Timber.e(task.exception, "Failed to get FCM token")
            }
        }
    }

    private fun setupWebView() {
        val cookieManager = CookieManager.getInstance()
        // Lets frames from other origins inside this WebView keep their cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        cookieManager.acceptCookie()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start audio and video playback without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowContentAccess = true
            allowFileAccess = true
            databaseEnabled = true
            // In compatibility mode WebView decides which insecure subresources an HTTPS page may
            // still load.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows supported, window.open calls go to the WebChromeClient instead
            // of loading in this view.
            setSupportMultipleWindows(true)
            setGeolocationEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Exposed to page scripts as window.Android; the instance holds this activity as its
        // context.
        webView.addJavascriptInterface(AndroidJavaScriptInterface(this), "Android")
        
        // Добавляем JavaScript интерфейс для скачивания изображений
        webView.addJavascriptInterface(object {
            // WebView calls bridge methods on its own background thread, so the network copy below
            // runs off the UI thread.
            @JavascriptInterface
            fun downloadImage(imageUrl: String) {
                try {
                    // Only http and https are accepted. A "data:" or "file:" URL fails the check,
                    // and a relative string with no scheme gives null, which fails it too.
                    val scheme = Uri.parse(imageUrl).scheme?.lowercase()
                    if (scheme != "http" && scheme != "https") {
                        Timber.e("Unsupported image URL scheme: $scheme")
                        return
                    }
                    // Below Q the DownloadManager writes to the public Pictures folder; on Q and
                    // later the image goes through MediaStore instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val request = DownloadManager.Request(Uri.parse(imageUrl))
                            .setTitle("Image")
                            .setDescription("Downloading image")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "image_${System.currentTimeMillis()}.jpg")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setAllowedOverMetered(true)
                            .setAllowedOverRoaming(true)

                        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        // The download runs asynchronously and ends with a completion
                        // notification; the returned download id is not kept.
                        downloadManager.enqueue(request)
                    } else {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, "image_${System.currentTimeMillis()}.jpg")
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                            // IS_PENDING=1 hides the new row from other apps until its bytes are
                            // written and it is published at the update below.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }

                        // VOLUME_EXTERNAL_PRIMARY requires Q or later, which this branch
                        // guarantees.
                        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        // insert can return null, in which case nothing is written and no toast is
                        // shown.
                        val item = contentResolver.insert(collection, contentValues)

                        item?.let {
                            try {
                                contentResolver.openOutputStream(it)?.use { stream ->
                                    URL(imageUrl).openStream().use { input ->
                                        input.copyTo(stream)
                                    }
                                }
                            } catch (e: Exception) {
                                // Пустая запись не остаётся в галерее
                                contentResolver.delete(it, null, null)
                                // The exception is rethrown, so the publish step and the toast are
                                // skipped and the outer catch logs it.
                                throw e
                            }

                            // Cleared so the update changes only IS_PENDING and rewrites no other
                            // column.
                            contentValues.clear()
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                            contentResolver.update(it, contentValues, null, null)

                            // this@MainActivity is needed because inside the anonymous object
                            // plain this refers to the object.
                            Toast.makeText(this@MainActivity, "Image saved", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    // The method returns nothing to the page, so the page cannot see whether the
                    // save failed.
                    Timber.e(e, "Error downloading image: ${e.message}")
                }
            }
        }, "AndroidDownloader")

        webView.webChromeClient = chromeClient
        webView.webViewClient = webClient
        
        // Both interfaces are added before the first load, so they are already visible to the page
        // it opens.
        webView.loadUrl("https://webapp.example")
    }

    // WebClient вызывает это, когда страница загружена
    fun addPageScripts() {
        // Добавляем JavaScript для работы с WebRTC
        webView.evaluateJavascript("""
            if (typeof RTCPeerConnection !== 'undefined') {
                const rtcConfig = {
                    iceServers: [
                        { urls: 'stun:stun.l.google.com:19302' },
                        { urls: 'stun:stun1.l.google.com:19302' },
                        { urls: 'stun:stun2.l.google.com:19302' },
                        { urls: 'stun:stun3.l.google.com:19302' }
                    ],
                    iceTransportPolicy: 'all',
                    bundlePolicy: 'max-bundle',
                    rtcpMuxPolicy: 'require',
                    iceCandidatePoolSize: 0
                };

                const originalRTCPeerConnection = window.RTCPeerConnection;
                window.RTCPeerConnection = function(...args) {
                    const pc = new originalRTCPeerConnection(...args);
                    
                    let isReconnecting = false;
                    let hasVideo = false;

                    pc.addEventListener('connectionstatechange', function() {
                        if (pc.connectionState === 'failed' || pc.connectionState === 'disconnected') {
                            if (!isReconnecting) {
                                isReconnecting = true;
                                setTimeout(() => {
                                    if (pc.signalingState !== 'closed') {
                                        pc.restartIce();
                                        isReconnecting = false;
                                    }
                                }, 1000);
                            }
                        }
                    });

                    pc.addEventListener('close', function() {
                        try {
                            pc.getSenders().forEach(sender => {
                                if (sender.track) {
                                    sender.track.stop();
                                }
                            });
                        } catch (e) {
                            console.error('Error during connection cleanup:', e);
                        }
                    });

                    return pc;
                };
            }

            if (typeof MediaStreamTrack !== 'undefined') {
                MediaStreamTrack.prototype.onended = function() {
                    if (this.kind === 'audio' || this.kind === 'video') {
                        navigator.mediaDevices.getUserMedia({ 
                            audio: this.kind === 'audio',
                            video: this.kind === 'video'
                        })
                        .then(stream => {
                            const track = stream.getTracks()[0];
                            if (typeof this.replaceTrack === 'function') {
                                this.replaceTrack(track);
                            }
                        })
                        .catch(console.error);
                    }
                };
            }
        """.trimIndent(), null)
        
        // Добавляем JavaScript для обработки кликов по кнопкам скачивания
        webView.evaluateJavascript("""
            document.addEventListener('click', function(e) {
                if (e.target.classList.contains('save-image-button')) {
                    const imageUrl = e.target.getAttribute('data-image-url');
                    if (imageUrl) {
                        AndroidDownloader.downloadImage(imageUrl);
                        e.preventDefault();
                    }
                }
            });
        """.trimIndent(), null)

        // Добавляем JavaScript для обработки In-App сообщений
        webView.evaluateJavascript("""
            // Обработчик для In-App сообщений
            window.addEventListener('message', function(event) {
                if (event.data && event.data.type === 'in_app_message') {
                    Android.showInAppMessage(
                        event.data.title || '',
                        event.data.body || ''
                    );
                }
            });
        """.trimIndent(), null)
    }

    /**
     * Builds the list of permissions for this SDK level, drops those already granted and requests
     * the rest in one system dialog.
     */
    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf<String>().apply {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
            // UPSIDE_DOWN_CAKE and later also ask for READ_MEDIA_VISUAL_USER_SELECTED, which
            // allows access to photos the user picks, next to the full media permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
                add(Manifest.permission.READ_MEDIA_AUDIO)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
                add(Manifest.permission.READ_MEDIA_AUDIO)
            } else {
                // Before TIRAMISU the legacy storage permissions apply; the DownloadManager path
                // used below Q writes to public storage.
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()

        // Example: on a TIRAMISU device with only CAMERA granted, this leaves RECORD_AUDIO and the
        // three READ_MEDIA permissions.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        // If everything is already granted, no dialog is shown.
        if (permissionsToRequest.isNotEmpty()) {
            Timber.d("Requesting permissions: ${permissionsToRequest.joinToString()}")
            ActivityCompat.requestPermissions(this, permissionsToRequest, permissionRequestCode)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the WebView history first; on the first page it falls through to the
        // default handling.
        return if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is cleared only if it still points here, so a newer instance that
        // registered before this one was destroyed keeps its reference.
        if (instanceRef?.get() == this) {
            instanceRef = null
        }
    }

    companion object {
        private const val MENU_TEST_CALL = Menu.FIRST
        private const val MENU_TEST_MESSAGE = Menu.FIRST + 1
        /**
         * Request code checked in onActivityResult.
         */
        private const val SELECT_PHOTOS_REQUEST_CODE = 1001
        
        // Singleton для доступа к активности
        private var instanceRef: WeakReference<MainActivity>? = null
        
        /**
         * Callable from any thread. It posts to the UI thread and does nothing once the activity
         * is gone.
         */
        fun sendTokenToWebView(token: String) {
            instanceRef?.get()?.runOnUiThread {
                // The reference is read again inside the posted block because the activity may be
                // destroyed between posting and running.
                instanceRef?.get()?.webView?.evaluateJavascript("""
                    if (typeof window.pushNotificationService !== 'undefined') {
                        window.sendFCMTokenToWebsite('$token');
                    }
                """.trimIndent(), null)
            }
        }
    }

    /**
     * Adds two menu items that trigger sendTestNotification; returning true shows the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_TEST_CALL, 0, "Test Call Notification")
        menu.add(0, MENU_TEST_MESSAGE, 0, "Test Message Notification")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_TEST_CALL -> {
                sendTestNotification("call", "Входящий звонок", "John Doe вызывает вас")
                true
            }
            MENU_TEST_MESSAGE -> {
                sendTestNotification("message", "Новое сообщение", "John Doe: Привет!")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fetches the current token, builds a data-only message addressed with it and hands it to
     * FirebaseMessaging.send.
     */
    private fun sendTestNotification(type: String, title: String, body: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Timber.d("FCM Token: $token")
                
                // The message id is the current time in milliseconds; type, title and body travel
                // as data entries.
                val message = RemoteMessage.Builder(token)
                    .setMessageId(System.currentTimeMillis().toString())
                    .setData(mapOf(
                        "type" to type,
                        "title" to title,
                        "body" to body
                    ))
                    .build()

                FirebaseMessaging.getInstance().send(message)
            } else {
                // With no token nothing is sent, and the failure is only logged.
                Timber.e(task.exception, "Failed to get FCM token")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only SELECT_PHOTOS_REQUEST_CODE is handled, and only when the result is OK on
        // UPSIDE_DOWN_CAKE or later.
        when (requestCode) {
            SELECT_PHOTOS_REQUEST_CODE -> {
                if (resultCode == RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Only the single URI in data.data is read.
                    data?.data?.let { uri ->
                        handleSelectedPhoto(uri)
                    }
                }
            }
        }
    }

    /**
     * Opens the URI to confirm it can be read, logs it, and lets use close the stream.
     */
    private fun handleSelectedPhoto(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)?.use {
                // Обработка выбранного фото
                Timber.d("Selected photo: $uri")
            }
        } catch (e: Exception) {
            // Read failures, such as a SecurityException when access is not granted, are logged
            // and not rethrown.
            Timber.e(e, "Error handling selected photo: ${e.message}")
        }
    }

    private class AndroidJavaScriptInterface(private val context: Context) {
        /**
         * The resolver is taken once from the context, which setupWebView passes as the activity
         * itself.
         */
        private val contentResolver = context.contentResolver
        
        @JavascriptInterface
        fun isAndroid(): Boolean = true
        
        @JavascriptInterface
        fun getDeviceId(): String {
            // Returns the device's Settings.Secure.ANDROID_ID string.
            return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }
        
        @JavascriptInterface
        fun getFromAndroid(): String = "androidApp"
        
        @JavascriptInterface
        fun onFirebaseMessage(message: String) {
            // Only logs the message it receives.
            Timber.d("Firebase message received: $message")
        }
        
        @JavascriptInterface
        fun showInAppMessage(title: String, body: String) {
            (context as? MainActivity)?.runOnUiThread {
                AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }
}
