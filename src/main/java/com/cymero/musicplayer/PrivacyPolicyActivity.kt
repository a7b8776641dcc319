/*
 * Shows the privacy policy page inside a WebView, with a back button that closes the screen.
 */
package com.cymero.musicplayer

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

class PrivacyPolicyActivity : CymeRoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        findViewById<ImageButton>(R.id.btnPrivacyBack).setOnClickListener {
            finish()
            // Called right after finish, this replaces the default exit animation with a
            // cross-fade.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        val web = findViewById<WebView>(R.id.privacyWebView)
        // Links open inside the page view instead of leaving for a browser.
        web.webViewClient = WebViewClient()
        val url = CymeRoLinks.privacyPolicyUrl()
        // A blank URL skips loading, so the view stays empty.
        if (url.isNotBlank()) web.loadUrl(url)
    }
}
