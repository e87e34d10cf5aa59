/*
 * The launcher activity: shows the web app in a WebView, asks for the notification permission,
 * starts NotifyService and tells it through appVisible whether the app is on screen. The "conv"
 * extra that notifications carry opens that conversation.
 */
package tr.com.syvotia.mesaj

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // NotifyService sends the WebView's cookies to the server, so the session must be kept.
        CookieManager.getInstance().setAcceptCookie(true)
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame) Toast.makeText(this@MainActivity, R.string.offline, Toast.LENGTH_LONG).show()
            }
        }
        setContentView(web)
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        NotifyService.start(this)
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    /** Bildirimden gelindiyse o sohbeti aç. */
    private fun open(intent: Intent) {
        val conv = intent.getIntExtra("conv", 0)
        web.loadUrl(if (conv != 0) "${BuildConfig.APP_URL}?conv=$conv" else BuildConfig.APP_URL)
    }

    override fun onResume() {
        super.onResume()
        NotifyService.appVisible = true
    }

    override fun onPause() {
        NotifyService.appVisible = false
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
