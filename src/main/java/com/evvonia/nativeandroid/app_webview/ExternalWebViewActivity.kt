/*
 * Shows an external page in a SwipeWebView with pull-to-refresh. The page loads either as a POST
 * carrying a token and redirect target or as a GET after all cookies are removed, and the activity
 * closes itself once navigation reaches an exit URL. ExternalWebViewClient switches the header
 * title, refresh spinner and progress bar as pages start and become visible, and
 * ExternalChromeClient feeds load progress to the bar. The web view's scroll callback enables
 * pull-to-refresh through onWebScrollListener. Web history is saved into the instance bundle and
 * restored on recreation, except for PDFs, which always load fresh.
 */
package com.evvonia.nativeandroid.app_webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.views.SwipeWebView

import kotlin.math.roundToInt

class ExternalWebViewActivity : AppCompatActivity(), SwipeWebView.OnWebScrollListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_web_view)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init(savedInstanceState)
    }

    /**
     * System back walks the web history first; only with no history left does the activity close,
     * using the left-right exit animation.
     */
    override fun onBackPressed() {
        if (findViewById<SwipeWebView>(R.id.app_webView).canGoBack()) {
            findViewById<SwipeWebView>(R.id.app_webView).goBack()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        // The header button calls the superclass onBackPressed directly, so it skips both the web
        // history and the custom exit transition.
        findViewById<ImageButton>(R.id.back_imageButton).setOnClickListener {
            GlobalUI.defaultVibrate(applicationContext)
            super.onBackPressed()
        }

        // EXT_URL is required; a missing extra throws here.
        var url = intent.getStringExtra(EXT_URL)!!
        val redirect = intent.getStringExtra(EXT_POST_VAL)
        val authToken = intent.getStringExtra(EXT_STATIC_VAL)
        // Any URL containing ".pdf" anywhere, in any case, is encoded and appended to
        // PDF_CONTAINER and shown through that viewer.
        val isPDF = url.toLowerCase().contains(".pdf")
        if (isPDF) {
            url = PDF_CONTAINER + Uri.encode(url)
        }

        findViewById<SwipeWebView>(R.id.app_webView).apply {
            // Settings and the scroll listener apply on the restore path and the fresh path alike.
            settings.apply {
                allowFileAccess = false
                javaScriptEnabled = true
                domStorageEnabled = true
                builtInZoomControls = true
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            isVerticalScrollBarEnabled = true
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setOnScrollTopListener(this@ExternalWebViewActivity)
            // A saved bundle is ignored for PDFs, so they are always reloaded through the viewer.
            if (savedInstanceState != null && !isPDF) {
                restoreState(savedInstanceState)
            } else {
                // A fresh load clears cache and history so back cannot return to pages from an
                // earlier session.
                clearCache(true)
                clearHistory()
                // A POST is used only with a non-blank redirect and a non-null token, and its body
                // comes from DataHandler.getWebViewPost. Otherwise loadUrl waits inside the
                // cookie-removal callback, so the GET goes out only after the removal finishes.
                if (!redirect.isNullOrBlank() && authToken != null) {
                    postUrl(url, DataHandler.getWebViewPost(authToken, arrayListOf(Pair("&redirect_to=", redirect))))
                } else {
                    CookieManager.getInstance().removeAllCookies {
                        loadUrl(url)
                    }
                }
            }
            webViewClient = ExternalWebViewClient(intent.getStringExtra(EXT_EXIT_URL))
            webChromeClient = ExternalChromeClient()
        }

        findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).apply {
            setColorSchemeResources(R.color.Green_20)
            // The pull needed to refresh is 90 dp rounded to pixels, e.g. 270 px at density 3.0.
            setDistanceToTriggerSync(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90f,resources.displayMetrics).roundToInt())
            setOnRefreshListener {
                this@ExternalWebViewActivity.findViewById<SwipeWebView>(R.id.app_webView).reload()
            }
        }
    }

    /**
     * Pull-to-refresh is enabled exactly when the web view reports top as true.
     */
    override fun onWebScrollListener(top: Boolean) {
        findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled = top
    }


    /**
     * The web view state is written before the superclass call, so the bundle that init later
     * restores holds the back/forward list.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        findViewById<SwipeWebView>(R.id.app_webView).saveState(outState)
        super.onSaveInstanceState(outState)
    }

    // =====================================
    // WEB VIEW CLIENT
    // =====================================
    inner class ExternalWebViewClient(private val exitUrl: String?) : WebViewClient() {

        /**
         * The title is set both here and on commit, and the spinner and progress bar stay up until
         * onPageCommitVisible hides them.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (view != null) {
                findViewById<TextView>(R.id.header_textView).text = view.title
            }
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isRefreshing = true
            findViewById<ProgressBar>(R.id.wv_progressBar).visibility = View.VISIBLE
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            if (view != null) {
                findViewById<TextView>(R.id.header_textView).text = view.title
            }
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isRefreshing = false
            findViewById<ProgressBar>(R.id.wv_progressBar).visibility = View.GONE
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            // The exit check is a substring test on the current URL, e.g. an exitUrl of "/done"
            // matches any address containing it, and it runs on every history update, reloads
            // included.
            if (exitUrl != null && view?.url?.contains(exitUrl) == true) {
                this@ExternalWebViewActivity.finish()
                overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
            }
        }
    }

    // =====================================
    // WEB CHROME CLIENT
    // =====================================
    inner class ExternalChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // The animated setProgress overload is used only above M; at M and below this client
            // leaves the bar unchanged.
            if (view != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                findViewById<ProgressBar>(R.id.wv_progressBar).setProgress(newProgress, true)
            }
        }
    }

    // =====================================
    // STATIC
    // =====================================
    companion object {
        /**
         * Intent extra keys read in init.
         */
        const val EXT_URL = "EXT_URL"
        const val EXT_POST_VAL = "EXT_POST_VAL"
        const val EXT_STATIC_VAL = "EXT_STATIC_VAL"
        const val EXT_EXIT_URL = "EXT_EXIT_URL"

        /**
         * Viewer prefix for PDF links; init appends the Uri.encode'd target URL after it.
         */
        private const val PDF_CONTAINER = "https://docs.google.com/gview?embedded=true&url="
    }

}
