/*
 * Connects the WebView's requests to MainActivity. File choosing is handed to the activity's
 * launcher, which later answers the stored callback, and camera or microphone requests are granted
 * exactly as the page asks.
 */
package com.example.musicworldsonline

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ChromeClient(private val activity: MainActivity) : WebChromeClient() {

    // Выбор файлов для загрузки: результат вернёт fileChooserLauncher в uploadMessage
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        activity.uploadMessage = filePathCallback
        activity.fileChooserLauncher.launch(fileChooserParams.createIntent())
        // Returning true tells the WebView that uploadMessage will be answered.
        return true
    }

    // Камера и микрофон для звонков
    override fun onPermissionRequest(request: PermissionRequest) {
        request.grant(request.resources)
    }
}
