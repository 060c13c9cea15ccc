/*
 * Fetches the privacy notice text and tracks two separate loading states: API_STATE for the
 * network request in getPrivacyLegal and WEB_STATE for page rendering reported by
 * LegalWebViewClient. A successful fetch stores the wrapped content in htmlBody before API_STATE
 * turns SUCCESS, so an observer reacting to SUCCESS can read it.
 */
package com.evvonia.nativeandroid.view_models

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LegalViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Stays null until something assigns it; the inner class writes to this ViewModel's WEB_STATE.
     */
    var webViewClient: LegalWebViewClient? = null

    var htmlBody: String = ""

    var API_STATE = MutableLiveData<Int>()
    var WEB_STATE = MutableLiveData<Int>()

    /**
     * Starts true and is cleared at the start of every getPrivacyLegal call; nothing here sets it
     * back.
     */
    var firstCall = true

    init {
        API_STATE.value = LoadingState.STATE_LOADING
        WEB_STATE.value = LoadingState.STATE_LOADING
    }

    fun getPrivacyLegal() {

        API_STATE.value = LoadingState.STATE_LOADING
        firstCall = false

        val application = getApplication() as AppInstance
        val retrofit = RetrofitController.getRetrofit(application.applicationContext, EvvoniaApiTags.GET_PRIVACY_NOTICE)

        val retrofitLegal = retrofit.create(RetrofitInterfaces::class.java)

        // Requires a session; a null one throws before the request is queued.
        val currentSession = application.session!!
        val apiCall = retrofitLegal.getAgreementById(currentSession.token, EvvoniaApiTags.LEGAL_PRIVACY_NOTICE)

        apiCall.enqueue(object: Callback<HashMap<String, Any>?> {
            override fun onFailure(call: Call<HashMap<String, Any>?>, t: Throwable) {
                API_STATE.value = LoadingState.STATE_ERROR
            }
            override fun onResponse(call: Call<HashMap<String, Any>?>, response: Response<HashMap<String, Any>?>) {
                // Only an exact 200 with a body succeeds, so a 204 passes isSuccessful but still
                // falls to the error branch.
                if (response.isSuccessful && response.code() == 200 && response.body() != null) {
                    val message = response.body()
                    val mainBody = message!!["content"].toString()
                    // Html.fromHtml returns styled text, and concatenating it with the strings
                    // calls toString. Tags in the content are therefore dropped, while the header
                    // and footer stay as written.
                    htmlBody = EvvoniaConfig.HTML_LEGAL_HEADER + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(mainBody, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(mainBody)
                    }) + EvvoniaConfig.HTML_LEGAL_FOOTER
                    API_STATE.value = LoadingState.STATE_SUCCESS
                } else {
                    // Logs only non-200 codes, so a 200 with an empty body sets ERROR without
                    // logging, while a 204 or a 500 is reported with the user id.
                    if (response.code() != 200) {
                        val type = "PUT_USER_ON_DUTY"
                        val code = response.code().toString()
                        val id = application.session!!.userId
                        LOGGER.fabricFailedApi(type, code, id)
                    }
                    API_STATE.value = LoadingState.STATE_ERROR
                }
            }

        })
    }

    /**
     * Maps WebView page callbacks onto WEB_STATE, so its value follows whichever callback fired
     * last; for example, an error after the commit leaves ERROR.
     */
    inner class LegalWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            WEB_STATE.value = LoadingState.STATE_LOADING
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            WEB_STATE.value = LoadingState.STATE_SUCCESS
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            WEB_STATE.value = LoadingState.STATE_ERROR
        }

    }

}
