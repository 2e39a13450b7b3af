/*
 * Puts a WebView as the whole content and loads the "url" extra. When the extra is absent, orEmpty
 * passes an empty string instead.
 */
package com.miveza.mh.ui

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** The in-app web page of extra "url". */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url").orEmpty()) })
    }
}
