package com.example.musicworldsonline

import android.webkit.WebView
import android.webkit.WebViewClient

// Ссылки открываются внутри WebView
class WebClient : WebViewClient() {

    // Скрипты страницы добавляются в каждую загруженную страницу
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        (view.context as? MainActivity)?.addPageScripts()
    }
}
