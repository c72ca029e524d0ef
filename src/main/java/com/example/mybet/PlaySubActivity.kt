/*
 * Shows a game page in its own WebView and closes as soon as that WebView starts loading a page
 * under the site's base URL. EXTRA_URL from the starting intent is the page loaded, and
 * DEFAULT_URL is the prefix that ends the screen.
 */
package com.example.mybet

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

class PlaySubActivity : ComponentActivity() {

    private lateinit var myWebViewPlay: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_sub)
        myWebViewPlay = findViewById(R.id.myWebView)
        // A missing extra becomes the text "null" through toString(). A real page URL does not
        // start with that, so the screen would then never close itself.
        val urlDefault = intent.getStringExtra("DEFAULT_URL").toString()
        myWebViewPlay.settings.javaScriptEnabled = true
        myWebViewPlay.settings.domStorageEnabled = true
        myWebViewPlay.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The game goes back to the site: the main screen, which has reloaded, shows again.
                if (url?.startsWith(urlDefault) == true) {
                    finish()
                }
            }
        }
        // The client is set before loading, so the check also applies to the first page.
        myWebViewPlay.loadUrl(intent.getStringExtra("EXTRA_URL").toString())
    }
}
