/*
 * Shows a legal text in a WebView with JavaScript off, loading the intent's http(s) URL when it is
 * usable and otherwise a bundled asset page.
 */
package com.alnovik.transfer.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** 用户协议 / 隐私政策：仅配置了真实 http(s) URL 时才外站；占位域名 example.com 视为未配置。 */
class LegalWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: "协议"

        val url = intent.getStringExtra("url")
        val local = intent.getStringExtra("asset") ?: "privacy.html"
        // A blank URL, a non-http(s) URL or one containing the placeholder host falls back to the
        // asset.
        val useRemote = !url.isNullOrBlank()
            && (url.startsWith("http://") || url.startsWith("https://"))
            && !url.contains("example.com")

        val wv = WebView(this)
        wv.settings.javaScriptEnabled = false
        wv.webViewClient = WebViewClient()
        setContentView(wv)

        if (useRemote) {
            wv.loadUrl(url)
        } else {
            wv.loadUrl("file:///android_asset/$local")
        }
    }
}
