/*
 * Shows a legal document in a WebView. LegalViewModel fetches it, and the user can reload it with
 * pull-to-refresh. onCreate subscribes to two view-model LiveData streams. API_STATE drives the
 * swipe indicator, error reporting and loading of the fetched HTML. WEB_STATE switches between the
 * flipping spinner, the WebView and the Lottie error view. init runs from onPostCreate, wires the
 * views, starts the spinner and sends the first request through onRefresh. The listener that loops
 * the spinner and setWebState, which starts or cancels it, share one AnimatorSet.
 */
package com.evvonia.nativeandroid.misc_activities

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.view_models.LegalViewModel
import com.evvonia.nativeandroid.views.EvvoniaActivity

class LegalActivity : EvvoniaActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {

        /**
         * This is the value of the INTENT_CASE extra that selects the privacy document; onRefresh
         * ignores any other value.
         */
        const val PRIVACY_KEY = "PRIVACY_KEY"
    }

    private lateinit var viewModel: LegalViewModel
    /**
     * These are the icons the spinner shows in turn, one per flip; animationIndex points at the
     * next one to show.
     */
    private val myLoadingSpinnerIds = intArrayOf(R.drawable.ic_loading_icon2, R.drawable.ic_loading_icon3, R.drawable.ic_loading_icon4, R.drawable.ic_loading_icon5, R.drawable.ic_loading_icon)
    /**
     * This stays null until init inflates it, so setWebState reaches it through ?. and does
     * nothing to the spinner before then.
     */
    private var anim: AnimatorSet? = null
    private var animationIndex = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_view)
        viewModel = ViewModelProviders.of(this).get(LegalViewModel::class.java)



        // Each API_STATE value goes to setApiState, and each WEB_STATE value below goes to
        // setWebState, for as long as this activity's lifecycle allows.
        viewModel.API_STATE.observe(this, Observer<Int> {

            setApiState(it)
        })

        viewModel.WEB_STATE.observe(this, Observer<Int> {

            setWebState(it)
        })

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()

    }

    private fun init() {

        // The client is created here before the WebView receives it and before onRefresh starts
        // the first request.
        viewModel.webViewClient = viewModel.LegalWebViewClient()


        val close_imageButton = findViewById<ImageButton>(R.id.close_imageButton)
        close_imageButton.setOnClickListener { onBackPressed() }

        val mWebView = findViewById<WebView>(R.id.terms_webView)
        mWebView.setWebViewClient(viewModel.webViewClient!!)

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setColorSchemeResources(R.color.Green_20)
        // This converts 0dp and 40dp to pixels for the indicator's start and end offsets; at a
        // display density of 2.0 the end offset is 80 px.
        swipeRefreshLayout.setProgressViewOffset(false, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, swipeRefreshLayout.getResources().getDisplayMetrics())).toInt(), Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, swipeRefreshLayout.getResources().getDisplayMetrics())).toInt())

        // The flip animator is inflated once and then reused, because the listener below restarts
        // this same set after every end.
        anim = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.flip) as AnimatorSet

        anim!!.setTarget(findViewById<ImageView>(R.id.wv_loadingSpinner))
        anim!!.addListener(object : Animator.AnimatorListener {
            // Set by cancel, which also calls onAnimationEnd, so a cancelled spinner stays stopped.
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                cancelled = false
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            // Cycles through the spinner icons and restarts the flip animation unless it was cancelled
            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                // With five icons the index runs from 0 to 4; after the fifth flip it reaches 5
                // and wraps to 0 before the next icon is set.
                if (animationIndex == myLoadingSpinnerIds.size) {
                    animationIndex = 0
                }
                val readDataImageView = findViewById<ImageView>(R.id.wv_loadingSpinner)
                readDataImageView.setImageResource(myLoadingSpinnerIds[animationIndex])
                animationIndex++
                anim!!.start()
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
        })

        // The spinner starts before the first request, so it is already moving while the document
        // loads.
        anim!!.start()
        onRefresh()


    }

    override fun onRefresh() {


        // If the extra is missing or holds an unknown value, no request is made and nothing else
        // happens.
        when (intent.getStringExtra("INTENT_CASE")) {

            PRIVACY_KEY -> viewModel.getPrivacyLegal()


            else -> {
            }
        }
    }

    private fun setApiState(state: Int) {

        if (state == LoadingState.STATE_LOADING) {

            // firstCall comes from the view model, and the swipe indicator is shown only when it
            // is false.
            if (!viewModel.firstCall) {

                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout)
                swipeRefreshLayout.isRefreshing = true

            }

        } else if (state == LoadingState.STATE_ERROR) {

            val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout)
            swipeRefreshLayout.isRefreshing = false

            // With no HTML yet, the error goes to WEB_STATE so that setWebState shows the full
            // error view. With a page already loaded, only a red snackbar appears and the old page
            // stays visible.
            if (viewModel.htmlBody.isBlank()) {

                viewModel.WEB_STATE.value = LoadingState.STATE_ERROR

            } else {

                GlobalUI.customEvvoniaSnackBar(this@LegalActivity, GlobalUI.COLOR_RED, findViewById(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)

            }

        } else if (state == LoadingState.STATE_SUCCESS) {

            val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout)
            swipeRefreshLayout.isRefreshing = false

            val myWebView = findViewById<WebView>(R.id.terms_webView)
            // The base URL points into the app assets, so relative references in the HTML body
            // resolve against bundled files.
            myWebView.loadDataWithBaseURL("file:///android_asset/", viewModel.htmlBody, "text/html", "UTF-8", null)

        }
    }

    /**
     * In every handled state exactly one of the spinner, the WebView and the error layout is
     * visible, and the other two are gone.
     */
    private fun setWebState(state: Int) {

        if (state == LoadingState.STATE_LOADING) {

            // Starting the set resets the listener's cancelled flag, so the flip loop resumes
            // after an earlier cancel.
            anim?.start()
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.VISIBLE
            findViewById<WebView>(R.id.terms_webView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.error_background).visibility = View.GONE
            val lottieAnimationView = findViewById<LottieAnimationView>(R.id.error_loading)
            lottieAnimationView.cancelAnimation()

        } else if (state == LoadingState.STATE_ERROR) {

            findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isRefreshing = false
            findViewById<LinearLayout>(R.id.error_background).visibility = View.VISIBLE
            val lottieAnimationView = findViewById<LottieAnimationView>(R.id.error_loading)
            lottieAnimationView.playAnimation()
            findViewById<WebView>(R.id.terms_webView).visibility = View.GONE
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.GONE
            // Cancelling marks the listener as cancelled, so the onAnimationEnd that follows does
            // not restart the flip.
            anim?.cancel()

        } else if (state == LoadingState.STATE_SUCCESS) {

            findViewById<WebView>(R.id.terms_webView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.wv_loadingSpinner).visibility = View.GONE
            findViewById<LinearLayout>(R.id.error_background).visibility = View.GONE
            val lottieAnimationView = findViewById<LottieAnimationView>(R.id.error_loading)
            lottieAnimationView.cancelAnimation()
            anim?.cancel()

        }
    }

}
