/*
 * Shows a signed-in web session in a full-screen WebView. init posts the session's static values
 * to the endpoint's login URL, and the view then follows the pages that come back.
 * FullWebViewClient keeps URLs under the configured endpoint inside the view, adding hide_header=1
 * to them, and sends other URLs to an email app, a browser or ExternalWebViewActivity. In form
 * mode the first page reached after login is remembered, and moving from it to another endpoint
 * page finishes the activity with a result and a toast. A connectivity callback, added in onResume
 * and removed in onPause, drives an offline snackbar, and file chooser results reach the chrome
 * client's pending callback through onActivityResult.
 */
package com.evvonia.nativeandroid.app_webview

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.snackbar.Snackbar
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity
import com.evvonia.nativeandroid.views.SwipeWebView

class EvvoniaFullWebViewActivity : EvvoniaActivity(), View.OnClickListener, SwipeWebView.OnWebScrollListener {
    /**
     * First page that became visible without an error and is not the login URL. In form mode it
     * marks where the form starts, and any later endpoint URL that differs from it ends the
     * activity.
     */
    private var firstUrl: String? = null
    /**
     * Cleared once the view returns to firstUrl with back history. After that, backing out of a
     * form skips the exit dialog.
     */
    private var showExit = true
    private var isForm = false
    private var networkCallBackListener: ConnectivityManager.NetworkCallback? = null
    /**
     * Last known connectivity. It starts true, so nothing is shown until a callback or a pre-N
     * check reports a loss.
     */
    private var networkConnected = true
    private var networkSnackBar: Snackbar? = null
    /**
     * Compared with myPrefs.userSelectedApp in setResult to decide the REFRESH_WEB flag. It stays
     * 0 unless the activity was opened as a form.
     */
    private var appID = 0
    private var successMessage: String = ""
    private lateinit var myFullWebChromeClient: MyFullWebChromeClient

    /**
     * Intent extra keys. IS_FORM, APP_ID, SUCCESS_MESSAGE and EXT_POST_VAL are read in init, and
     * EXT_URL is also used when handing a URL to ExternalWebViewActivity.
     */
    companion object {
        // EXTRAS
        const val APP_ID = "APP_ID"
        const val HEADER_NAME = "HEADER_NAME"
        const val EXT_URL = "EXT_URL"
        const val IS_FORM = "IS_FORM"
        const val SUCCESS_MESSAGE = "SUCCESS_MESSAGE"
        const val EXT_POST_VAL = "EXT_POST_VAL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evvonia_full_web_view)
    }

    /**
     * init runs here rather than in onCreate, after the layout is set, because it and the
     * FullWebViewClient constructor look up views by id.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    /**
     * The network listener is attached here and removed in onPause, so snackbar updates happen
     * only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        setNetworkListener(true)
        findViewById<SwipeWebView>(R.id.app_webView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<SwipeWebView>(R.id.app_webView).onPause()
        setNetworkListener(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroy comes last because the WebView can't be used after it. The safe call tolerates a
        // view that can't be found.
        findViewById<SwipeWebView>(R.id.app_webView)?.run {
            clearCache(true)
            removeAllViews()
            onPause()
            destroy()
        }
    }

    /**
     * Sets up the toolbar, the refresh controls and the WebView, and then starts the session by
     * POSTing to the login URL. Form mode gets a popup menu with a refresh item, and
     * pull-to-refresh stays off. Other modes hide the ellipsis button and reload on a swipe.
     */
    fun init() {
        findViewById<ImageButton>(R.id.back_imageButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.refresh_container).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.refresh_container).visibility = View.VISIBLE
        myFullWebChromeClient = MyFullWebChromeClient(this, findViewById<ProgressBar>(R.id.wv_progressBar))
        isForm = intent.getBooleanExtra(IS_FORM, false)
        if (isForm) {
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled = false
            appID = intent.getIntExtra(APP_ID, 0)
            successMessage = intent.getStringExtra(SUCCESS_MESSAGE) ?: ""
            val popUp = PopupMenu(this, findViewById<ImageButton>(R.id.ellipsis_imageButton))
            popUp.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_refresh -> {
                        findViewById<SwipeWebView>(R.id.app_webView).run {
                            reload()
                        }
                        true
                    }
                    else ->
                        false
                }
            }
            popUp.menuInflater.inflate(R.menu.webview_menu, popUp.menu)
            findViewById<ImageButton>(R.id.ellipsis_imageButton).setOnClickListener {
                popUp.show()
            }
        } else {
            findViewById<ImageButton>(R.id.ellipsis_imageButton).visibility = View.INVISIBLE
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled = true
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout)
                .setColorSchemeResources(R.color.Green_20)
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).setOnRefreshListener {
                findViewById<SwipeWebView>(R.id.app_webView).run {
                    reload()
                }
            }
        }
        // History and cache are cleared before the first load, so the login POST is the oldest
        // entry and canGoBack cannot lead to pages from an earlier session.
        findViewById<SwipeWebView>(R.id.app_webView).run {
            settings.run {
                javaScriptEnabled = true
                allowFileAccess = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            isVerticalScrollBarEnabled = true
            clearHistory()
            clearCache(true)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // A redirect target, when given, is sent as one extra pair with the key
            // "&redirect_to=". It goes alongside the session's static post value that
            // getWebViewPost combines into the body.
            val postData = ArrayList<Pair<String, String>>()
            intent.getStringExtra(EXT_POST_VAL)?.run {
                postData.add(Pair("&redirect_to=", this))
            }
            postUrl(
                    myPrefs.envEndPoint + EvvoniaConfig.WEB_LOGIN_URL,
                    DataHandler.getWebViewPost(appInstance!!.session!!.staticPostValue!!, postData)
            )
            // The client and the chrome client are attached after postUrl in the same call, so
            // they are in place before the load reports its first page events.
            setOnScrollTopListener(this@EvvoniaFullWebViewActivity)
            webViewClient = FullWebViewClient()
            webChromeClient = myFullWebChromeClient
        }
    }

    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(applicationContext)
        when (v.id) {
            com.evvonia.R.id.back_imageButton -> onBackPressed()
            com.evvonia.R.id.refresh_container -> findViewById<SwipeWebView>(R.id.app_webView).reload()
        }
    }

    /**
     * Only file chooser results are handled here. They go to the chrome client's pending callback,
     * and without one the result falls through to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        LOGGER.logInformation("onActivityResult", "INPUT FILE")
        when (requestCode) {
            IntentKeys.WEB_VIEW_INPUT_FILE_REQUEST_CODE -> {
                if (myFullWebChromeClient.filePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent)
                } else {
                    LOGGER.logInformation("onActivityResult", "Success?")
                    handleInputFileRequest(resultCode, intent)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /**
     * On API N and above, attaching registers one default-network callback, and the null check
     * prevents a second one. Each callback re-checks NetworkStatus before it changes
     * networkConnected, so a lost network while another stays up doesn't show the snackbar.
     * Detaching unregisters the callback and nulls it, so the next resume registers a fresh one.
     * Below N no callback exists, and only the resume-time check runs.
     */
    private fun setNetworkListener(attach: Boolean) {
        if (attach) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (networkCallBackListener == null) {
                    networkCallBackListener = object: ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            if (NetworkStatus.isConnected(applicationContext)) {
                                networkConnected = true
                                showOffline()
                            }
                        }

                        override fun onLost(network: Network) {
                            super.onLost(network)
                            if (!NetworkStatus.isConnected(applicationContext)) {
                                networkConnected = false
                                showOffline()
                            }
                        }
                    }
                    (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallBackListener!!)
                }
            }
            // Shows the snackbar again on resume if the view was offline when it was paused.
            if (!networkConnected) {
                showOffline()
            }
        } else {
            networkCallBackListener?.run {
                (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(this)
                networkCallBackListener = null
            }
        }
    }

    /**
     * Web history is used first. With none left, a form that hasn't returned to its start page
     * asks before exiting, and everything else closes normally.
     */
    override fun onBackPressed() {
        if (findViewById<SwipeWebView>(R.id.app_webView).canGoBack()) {
            findViewById<SwipeWebView>(R.id.app_webView).goBack()
        } else {
            if (isForm && showExit) {
                GlobalUI.getGlobalEvvoniaAlertDialog(
                        this,
                        GlobalUI.ALERT_EXIT_FORM
                ).show()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onWebScrollListener(top: Boolean) {
        // Pull-to-refresh is active only while the page is scrolled to the top, so that scrolling
        // up inside the page doesn't trigger a reload. Forms keep it off.
        findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled = top && !isForm
    }

    /**
     * Below API N no callback keeps networkConnected current, so it is read here each time. The
     * snackbar is built on first need, and its dismiss callback nulls the field so that the next
     * call builds a new one instead of reusing a dismissed instance.
     */
    private fun showOffline() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            networkConnected = NetworkStatus.isConnected(applicationContext)
        }
        if (networkSnackBar == null) {
            networkSnackBar = GlobalUI.getNetworkSnackBar(this, getString(R.string.HC_OFFLINE_TAP_ARROW), findViewById<ConstraintLayout>(R.id.webLayout))
            networkSnackBar!!.addCallback(object: Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    networkSnackBar = null
                }
            })
        }
        if (!networkConnected) {
            GlobalUI.defaultVibrate(this)
            if (!networkSnackBar!!.isShownOrQueued) {
                networkSnackBar!!.show()
            }
        } else {
            if (networkSnackBar!!.isShownOrQueued) {
                networkSnackBar!!.dismiss()
            }
        }
    }

    /**
     * Builds the URI array for the pending chooser callback. The value stays null when the pick
     * was cancelled or nothing was found. The callback is answered once and then cleared through
     * setFilePathCallbackNull, so the next file input starts with no callback.
     */
    private fun handleInputFileRequest(resultCode: Int, intent: Intent?) {
        var results: Array<Uri>? = null
        //Check if response is positive
        if (Activity.RESULT_OK == resultCode) {
            val clipData = intent?.clipData
            // A multi-select result arrives as clipData, a single pick as data. Otherwise the photo
            // taken through the camera path is used. Any other outcome passes null.
            if (clipData != null && clipData.itemCount > 0) {
                val numItems = clipData.itemCount
                // With three selected files, itemCount is 3 and the array holds the three item
                // URIs in clip order.
                results = Array(numItems) { i -> clipData.getItemAt(i).uri }
            } else if (intent?.data != null) {
                results = arrayOf(intent.data!!)
            } else {
                if (myFullWebChromeClient.cameraPhotoPath != null) {
                    results = arrayOf(Uri.parse(myFullWebChromeClient.cameraPhotoPath!!))
                }
            }
        }
        myFullWebChromeClient.filePathCallback!!.onReceiveValue(results)
        myFullWebChromeClient.setFilePathCallbackNull()
    }

    inner class FullWebViewClient: WebViewClient() {
        private var error = false
        /**
         * Used from API N on, and the deprecated overload covers older versions. Returning true
         * cancels the navigation. That happens when offline, when the request is null, or when
         * onOverride has already handled the URL itself. super returns false, and the WebView then
         * loads the URL.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, webResourceRequest: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showOffline()
                return if (NetworkStatus.isConnected(applicationContext) && webResourceRequest != null && onOverride(view, webResourceRequest.url.toString())) super.shouldOverrideUrlLoading(view, webResourceRequest) else true
            } else {
                return super.shouldOverrideUrlLoading(view, webResourceRequest)
            }
        }

        @Suppress("deprecation")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                showOffline()
                return if (NetworkStatus.isConnected(applicationContext) && onOverride(view, url.toString())) super.shouldOverrideUrlLoading(view, url) else true
            } else {
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        /**
         * Endpoint URLs are checked in order: logout, a form leaving its first page, a page
         * already flagged, and then a reload with the flag added. Only the flagged case lets the
         * WebView continue.
         */
        private fun onOverride(view: WebView?, url: String?): Boolean {
            /**
             * FALSE = DOES NOT PASS GO! > EXTERNAL
             * TRUE = PASS GO! NORMAL VIEW
             */
            if (url != null) {
                if (isEndPointUrl(url)) {
                    if (url.contains("logout.php")) {
                        // Logout is left to GlobalFunctions.logout, and the WebView does not load
                        // the URL itself.
                        GlobalFunctions.logout(appInstance!!, true, "Session_FullWebView")
                    } else if (isForm && firstUrl != null && url != firstUrl) {
                        setResult()
                    } else {
                        // Pages already carrying the header flag load normally
                        if (url.contains("hide_header=1")) {
                            return true
                        }
                        // The flag is joined with "&" onto an existing query string, else with "?".
                        view?.loadUrl(if (url.contains("?")) "$url&hide_header=1" else "$url?hide_header=1")
                    }
                } else {
                    openExternalWebBrowser(Uri.parse(url))
                }
            }
            return false
        }

        /**
         * True only when the URL equals the endpoint, with any trailing slashes removed, or
         * continues it with "/", "?" or "#". A URL whose host only begins with the endpoint text,
         * such as the endpoint followed by "x", is rejected. An empty endpoint matches nothing.
         */
        private fun isEndPointUrl(url: String): Boolean {
            val base = myPrefs.envEndPoint.trimEnd('/')
            if (base.isEmpty() || !url.startsWith(base)) {
                return false
            }
            return url.length == base.length || url[base.length] in "/?#"
        }

        /**
         * Email addresses and mailto: links open a SENDTO email intent with the "mailto:" prefix
         * removed from the recipient. Other URLs go to ACTION_VIEW. When no app resolves either
         * intent, the URL opens in ExternalWebViewActivity with the session's static post value.
         */
        private fun openExternalWebBrowser(url: Uri) {
            if (Patterns.EMAIL_ADDRESS.matcher(url.toString()).matches() || url.toString().contains("mailto:")) {
                val email = Intent(Intent.ACTION_SENDTO).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    type = "message/rfc822"
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(url.toString().replace("mailto:", "")))
                }
                if (email.resolveActivity(packageManager) != null) {
                    startActivity(email)
                } else {
                    startActivity(Intent(this@EvvoniaFullWebViewActivity, ExternalWebViewActivity::class.java).putExtra(EXT_URL, url.toString()).putExtra("EXT_STATIC_VAL", appInstance!!.session!!.staticPostValue!!))
                    overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                }
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW, url)
                if (browserIntent.resolveActivity(packageManager) != null) {
                    startActivity(browserIntent)
                } else {
                    startActivity(Intent(this@EvvoniaFullWebViewActivity, ExternalWebViewActivity::class.java).putExtra(EXT_URL, url.toString()).putExtra("EXT_STATIC_VAL", appInstance!!.session!!.staticPostValue!!))
                    overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                }
            }
        }

        /**
         * Each load shows the spinner and hides the page. It also clears the error flag, so a
         * failure on an earlier page doesn't carry over.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LOGGER.logInformation("WEB_LIFECYCLE", "STARTED $url")
            showProgressBar()
            error = false
        }

        /**
         * The toolbar title and the refresh indicator are updated for every page. Login URLs never
         * set firstUrl or change visibility, so the spinner keeps running through the login
         * redirect.
         */
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            LOGGER.logInformation("WEB_LIFECYCLE", "onPageCommitVisible: $url")
            findViewById<TextView>(R.id.toolbarText_textView).text = view?.title
            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isRefreshing = false
            if (!url!!.contains(EvvoniaConfig.WEB_LOGIN_URL)) {
                if (!error) {
                    if (firstUrl == null) {
                        firstUrl = url
                    } else {
                        // Coming back to the start page with history behind it clears that
                        // history. Back then leaves the activity, and showExit turns off the exit
                        // prompt for forms.
                        if (url == firstUrl && findViewById<SwipeWebView>(R.id.app_webView).canGoBack()) {
                            showExit = false
                            findViewById<SwipeWebView>(R.id.app_webView).clearHistory()
                        }
                    }
                    showWebView()
                } else {
                    showErrorView()
                }
            }
        }

        override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            LOGGER.logInformation("WEB_ERROR", "REQUEST: $request ERROR: $error")
            // A failed main-frame request during the load flags the page, and the next
            // onPageCommitVisible then shows the error view instead of the page. onPageStarted
            // clears the flag.
            if (request?.isForMainFrame == true) {
                this.error = true
            }
        }

        /**
         * The page stays INVISIBLE until showWebView runs on commit, and a visible error view is
         * hidden and its animation stopped.
         */
        private fun showProgressBar() {
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.VISIBLE
            anim.start()
            findViewById<SwipeWebView>(R.id.app_webView).visibility = View.INVISIBLE
            if (findViewById<View>(R.id.errorView).isShown) {
                findViewById<View>(R.id.errorView).visibility = View.INVISIBLE
                if (findViewById<LottieAnimationView>(R.id.error_loading).isAnimating) {
                    findViewById<LottieAnimationView>(R.id.error_loading).cancelAnimation()
                }
            }
        }

        private fun showWebView() {
            findViewById<SwipeWebView>(R.id.app_webView).visibility = View.VISIBLE
            if (findViewById<View>(R.id.errorView).isShown) {
                findViewById<View>(R.id.errorView).visibility = View.INVISIBLE
                if (findViewById<LottieAnimationView>(R.id.error_loading).isAnimating) {
                    findViewById<LottieAnimationView>(R.id.error_loading).cancelAnimation()
                }
            }
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.INVISIBLE
            anim.cancel()
        }

        private fun showErrorView() {
            findViewById<View>(R.id.errorView).visibility = View.VISIBLE
            // The Lottie error animation plays only above API M. On older versions the error view
            // appears without it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                startHeartAnimation()
            }
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.INVISIBLE
            anim.cancel()
        }

        private fun startHeartAnimation() {
            findViewById<LottieAnimationView>(R.id.error_loading).playAnimation()
        }

        /**
         * Frames cycle in this order. After flips 1 to 5 show icon2, icon3, icon4, icon5 and icon,
         * the index reaches 5, is reset to 0 on the next end, and icon2 follows.
         */
        val myProgressBarIds = intArrayOf(R.drawable.ic_loading_icon2, R.drawable.ic_loading_icon3, R.drawable.ic_loading_icon4, R.drawable.ic_loading_icon5,
                R.drawable.ic_loading_icon)
        var animationIndex: Int = 0
        private val cachePngResponse = WebResourceResponse("png", "UTF-8", null)
        /**
         * Built in the client's constructor, so the spinner view must already exist. init creates
         * the client after setContentView.
         */
        val anim: AnimatorSet
        init {
            anim = AnimatorInflater.loadAnimator(applicationContext, R.animator.flip) as AnimatorSet
            anim.setTarget(findViewById<ImageView>(R.id.wv_loadingSpinner))
            anim.addListener(object: Animator.AnimatorListener {
                private var cancelled = false
                override fun onAnimationStart(animation: Animator) {
                    cancelled = false
                }
                // Each flip restarts the set after swapping in the next frame image, which keeps
                // the spinner looping until cancel. Cancel also ends the set, and then it stays
                // stopped.
                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) {
                        return
                    }
                    if (animationIndex == 5) {
                        animationIndex = 0
                    }
                    findViewById<ImageView>(R.id.wv_loadingSpinner).setImageResource(myProgressBarIds[animationIndex])
                    animationIndex++
                    anim.start()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    /**
     * Calls Activity's two-argument setResult. REFRESH_WEB is true only when the user's selected
     * app equals the APP_ID this form was opened with. The success message is shown as a toast,
     * and then the activity closes.
     */
    private fun setResult() {
        LOGGER.logInformation("ON_ACTIVITY_RESULT", "Selected: ${myPrefs.userSelectedApp} WEB: $appID")
        setResult(RESULT_OK, Intent().putExtra("REFRESH_WEB", myPrefs.userSelectedApp == appID))
        GlobalUI.globalCustomToast(this, successMessage, Toast.LENGTH_LONG, R.drawable.ic_check_circle)
        finish()
    }
}
