/*
 * Backs a WebView screen by keeping its state in LiveData for an observer to react to: the page
 * loading state, progress, connectivity and a one-off externalAction code. MyWebViewClient keeps a
 * navigation inside the WebView only when its URL contains myPrefs.envEndPoint. It turns logout,
 * mail and other links into action codes or a mail intent. MyWebChromeClient handles JavaScript
 * alerts and confirms, progress and file uploads. For an upload it stores the WebView's callback
 * and builds a chooser Intent in fileIntent, then emits ACTION_FILE_CHOOSER so an observer can
 * launch it. Each initNetworkCallback(true) should be paired with initNetworkCallback(false) so
 * the system listener is released.
 */
package com.evvonia.nativeandroid.view_models

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Patterns
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs

import java.io.File
import java.io.IOException

/**
 * State lives in the ViewModel, so it survives configuration changes that recreate the fragment.
 */
class WebFragmentViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Codes emitted through externalAction; ACTION_NONE is only the initial value set in init.
         */
        const val ACTION_NONE = 0
        const val ACTION_OPEN_EXTERNAL_WEBVIEW = 1
        const val ACTION_LOG_USER_OUT = 2
        const val ACTION_FORCE_RELOAD = 3
        const val ACTION_REQUEST_CAMERA = 4
        const val ACTION_FILE_CHOOSER = 5
    }

    /**
     * Matched as a substring, so any URL containing it, with any host or query, counts as a
     * logout.
     */
    private val logoutURL = "logout.php"
    /**
     * Holds LoadingState values written by MyWebViewClient's page callbacks.
     */
    var webState: MutableLiveData<Int> = MutableLiveData<Int>()
    var isNetworkConnected = MutableLiveData<Boolean>()
    var externalAction: MutableLiveData<Int> = MutableLiveData()
    var webProgress: MutableLiveData<Int> = MutableLiveData()
    /**
     * Set only once in init to evvoniaGreen.
     */
    private var statusBarColor: MutableLiveData<Int> = MutableLiveData()
    /**
     * Overwritten by shouldOverride, onPageStarted and onPageCommitVisible, so it holds the most
     * recent of those URLs, not necessarily the one shown.
     */
    var currentUrl = ""
    private var networkCallBackListener: NetworkCallback? = null
    /**
     * Has no initializer, so it must be assigned in init before first use.
     */
    var myWebViewClient: MyWebViewClient
    /**
     * Needs an Activity, so it is not created in init and stays null until assigned from outside.
     */
    var myWebChromeClient: MyWebChromeClient? = null
    /**
     * Built by onShowFileChooser before ACTION_FILE_CHOOSER is emitted.
     */
    var fileIntent: Intent? = null
    /**
     * Keeps the description of the last reported load error, including sub-resource errors that do
     * not switch webState.
     */
    var webErrorString = ""
    /**
     * When true at the next onPageCommitVisible, it is cleared and ACTION_FORCE_RELOAD is emitted
     * exactly once.
     */
    private var forceReload = false
    var evvoniaGreen = 0

    /**
     * setValue dispatches synchronously, so this must run on the main thread, which holds for the
     * WebView callbacks that call it.
     */
    fun doubleCheckNetwork() {
        isNetworkConnected.setValue(NetworkStatus.isConnected(getApplication()))
    }

    /**
     * SDK_INT > M means API 24 and up, where registerDefaultNetworkCallback exists. On older
     * devices nothing is registered, and isNetworkConnected changes only through
     * doubleCheckNetwork.
     */
    fun initNetworkCallback(register: Boolean) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (register) {
                // An existing listener is reused rather than replaced, so the reference held for
                // unregistering stays the registered one.
                if (networkCallBackListener == null) {
                    networkCallBackListener = object : NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            // Connectivity callbacks arrive off the main thread, hence postValue.
                            // The state is rechecked so a network appearing while the device is
                            // still unconnected posts nothing.
                            if (NetworkStatus.isConnected(getApplication())) {
                                isNetworkConnected.postValue(true)
                            }
                        }

                        override fun onLost(network: Network) {
                            super.onLost(network)
                            if (!NetworkStatus.isConnected(getApplication())) {
                                isNetworkConnected.postValue(false)
                            }
                        }
                    }
                }
                if (networkCallBackListener != null) {
                    (getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                        .registerDefaultNetworkCallback(networkCallBackListener!!)
                }
            } else {
                // Clearing the field after unregistering lets a later register call build a fresh
                // listener.
                if (networkCallBackListener != null) {
                    (getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                        .unregisterNetworkCallback(networkCallBackListener!!)
                    networkCallBackListener = null
                }
            }
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        @RequiresApi(api = Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // When offline, returning true cancels the navigation, so the page stays put instead
            // of loading an error page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                doubleCheckNetwork()
                if (NetworkStatus.isConnected(getApplication())) {
                    LOGGER.logInformation(
                        "WEB_OVERRIDE_URL", request!!.url.toString()
                    )
                    val override = shouldOverride(request.url.toString())
                    return if (override) true
                    else super.shouldOverrideUrlLoading(view, request)
                }
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * This legacy overload acts only below API 24; newer WebViews use the request overload
         * above.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                doubleCheckNetwork()
                if (NetworkStatus.isConnected(getApplication())) {
                    LOGGER.logInformation("WEB_OVERRIDE_URL < 24", url!!)
                    val override = shouldOverride(url)
                    return if (override) true
                    else super.shouldOverrideUrlLoading(view, url)
                }
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        private fun shouldOverride(url: String?): Boolean {
            if (url == null) return false
            currentUrl = url
            if (url.contains(logoutURL)) {
                externalAction.value = ACTION_LOG_USER_OUT
            } else if (url.contains(myPrefs.envEndPoint)) {
                return false
            } else if (url.matches(Patterns.EMAIL_ADDRESS.toRegex()) || url.contains("mailto:")) {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    // NEW_TASK is required because the activity is started from the Application
                    // context, not an Activity.
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    this.type = "message/rfc822"
                    this.data = Uri.parse("mailto:")
                    this.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(
                            url.replace(
                                "mailto:",
                                ""
                            )
                        )
                    )
                }
                // When no installed app handles the mail intent, the link falls back to the
                // external WebView action.
                if (intent.resolveActivity(getApplication<AppInstance>().packageManager) != null) {
                    getApplication<AppInstance>().startActivity(intent)
                } else {
                    externalAction.setValue(ACTION_OPEN_EXTERNAL_WEBVIEW)
                }
            } else {
                externalAction.value = ACTION_OPEN_EXTERNAL_WEBVIEW
            }

            return true
        }

        /**
         * For a URL without WEB_LOGIN_URL, the state is LOADING and then at once SUCCESS, so only
         * login pages remain LOADING until onPageCommitVisible.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LOGGER.logInformation("WEB_LIFECYCLE", "STARTED $url")
            // Throws on a null URL.
            currentUrl = url!!
            webState.value = LoadingState.STATE_LOADING
            if (!url.contains(EvvoniaConfig.WEB_LOGIN_URL)) {
                webState.value = LoadingState.STATE_SUCCESS
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // The request!! here also lets the main-frame check below use request without null
            // handling.
            LOGGER.logInformation(
                "WEB_ERROR",
                "REQUEST: " + request!!.url
                        .toString() + " ERROR: " + error?.description
            )
            webErrorString = error?.description?.toString() ?: ""
            // Only a failed main frame switches the page to STATE_ERROR; a failed sub-resource and
            // these two errors are logged and kept in webErrorString.
            if (request.isForMainFrame && error?.description != "net::ERR_TOO_MANY_REDIRECTS"
                && error?.description != "net::ERR_CACHE_MISS"
            ) {
                webState.value = LoadingState.STATE_ERROR
            }
        }

        /**
         * Checks in priority order: a pending forced reload wins, then a login page becomes
         * LOADING_LONG, and otherwise SUCCESS. An ERROR already set by onReceivedError is kept
         * through commit until the next onPageStarted resets it.
         */
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            LOGGER.logInformation("WEB_LIFECYCLE", "onPageCommitVisible: $url")
            if (url != null) {
                currentUrl = url
            }
            if (forceReload) {
                forceReload = false
                externalAction.value = ACTION_FORCE_RELOAD
            } else if (url != null && url.contains(EvvoniaConfig.WEB_LOGIN_URL)) {
                webState.value = LoadingState.STATE_LOADING_LONG
            } else {
                if (webState.value == null || webState.value != LoadingState.STATE_ERROR) {
                    webState.value = LoadingState.STATE_SUCCESS
                }
            }
        }
    }

    /**
     * The Activity is needed for themed dialogs and as the context for FileProvider.
     */
    inner class MyWebChromeClient(var activity: Activity) : WebChromeClient() {
        /**
         * The WebView's pending upload callback, which must receive a value, null included, before
         * it is replaced.
         */
        var filePathCallback: ValueCallback<Array<Uri>>? = null
        /**
         * A "file:" path string for the last capture file, also placed in the intent as the
         * "PhotoPath" extra.
         */
        var cameraPhotoPath: String? = null

        @SuppressLint("QueryPermissionsNeeded")
        private fun getTakePictureIntent(): Intent? {
            var takePictureIntent: Intent? =
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent?.resolveActivity(getApplication<AppInstance>().packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    cameraPhotoPath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    ex.printStackTrace()
                    takePictureIntent = null
                }
                // Continue only if the File was successfully created
                if (takePictureIntent != null) {
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            activity.applicationContext,
                            "com.evvonia.fileprovider", photoFile!!
                        )
                    )
                }
            }
            return takePictureIntent
        }

        /**
         * Only the alert containing that exact text is swallowed: cancel plus true marks it
         * handled with no dialog. Every other alert gets the default behaviour.
         */
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            LOGGER.logInformation("onJsAlert", message)
            var returnVal = false
            if (message.contains("ALERT: Internet Connection Dropped. Please Reconnect.")) {
                result.cancel()
                returnVal = true
            } else {
                returnVal = super.onJsAlert(view, url, message, result)
            }
            return returnVal
        }

        /**
         * Always returns true, claiming the confirm. When offline it is cancelled at once, so the
         * page's confirm() yields false without a dialog.
         */
        override fun onJsConfirm(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            doubleCheckNetwork()
            if (NetworkStatus.isConnected(getApplication())) {
                createConfirmDialog(message, result)
            } else {
                result.cancel()
            }
            return true
        }

        override fun onShowFileChooser(
            view: WebView,
            filePath: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean { // release any callback still waiting for a result
            if (this.filePathCallback != null) {
                this.filePathCallback!!.onReceiveValue(null)
            }
            this.filePathCallback = filePath
            if (ActivityCompat.checkSelfPermission(
                    getApplication(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without either permission the callback is dropped and false is returned, telling
                // the WebView the callback will not be invoked. From R on the write permission is
                // never granted, so only the camera is asked for there.
                externalAction.setValue(ACTION_REQUEST_CAMERA)
                this.filePathCallback = null
                return false
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(
                    getApplication(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                externalAction.setValue(ACTION_REQUEST_CAMERA)
                this.filePathCallback = null
                return false
            }

            // The camera intent goes into EXTRA_INITIAL_INTENTS so the chooser lists it beside the
            // gallery picker, which permits multiple selection.
            val takePictureIntentArray = if (this.getTakePictureIntent() != null)
                arrayOf(this.getTakePictureIntent()!!) else null
            val galleryIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    this.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            try {
                fileIntent = Intent(Intent.ACTION_CHOOSER).apply {
                    if (takePictureIntentArray != null) {
                        this.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS, takePictureIntentArray
                        )
                    }
                    this.putExtra(
                        Intent.EXTRA_TITLE,
                        getApplication<AppInstance>().getString(R.string.HC_PHOTO_UPLOAD)
                    )
                    this.putExtra(Intent.EXTRA_INTENT, galleryIntent)
                }
                // ACTION_FILE_CHOOSER is emitted only when some activity resolves the chooser.
                // True is returned either way and filePathCallback stays stored.
                if (fileIntent!!.resolveActivity(getApplication<AppInstance>().packageManager) != null) {
                    externalAction.setValue(ACTION_FILE_CHOOSER)
                    return true
                } else {
                    return true
                }
            } catch (e: Exception) {
                // Returning false after an exception tells the WebView this chooser request was
                // not taken.
                e.printStackTrace()
                return false
            }
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // WebView reports progress from 0 to 100.
            webProgress.setValue(newProgress)
        }

        @Throws(IOException::class)
        private fun createImageFile(): File {
            // createTempFile inserts random characters between prefix and suffix, giving a name
            // like "IMG_<date>_<random>.jpg", and throws IOException if the directory cannot be
            // written.
            val imageFileName = "IMG_" + DateHelper.getFileNameDate() + "_"
            return File.createTempFile(
                imageFileName, ".jpg",
                DataHandler.getPhotoDirectory()
            )
        }

        /**
         * The dialog cannot be dismissed with back or an outside tap, so the user must pick a
         * button. Dismissal after either button also reaches the dismiss listener, which calls
         * cancel.
         */
        private fun createConfirmDialog(message: String, jsResult: JsResult) {
            val builder = AlertDialog.Builder(this.activity, R.style.MyAlertDialog)
            builder.setTitle(builder.context.getString(R.string.GLOBAL_evvonia))
            builder.setMessage(message)
            builder.setCancelable(false)
            builder.setPositiveButton(
                builder.context.getString(R.string.HC_YES)
            ) { dialog: DialogInterface?, which: Int ->
                jsResult.confirm()
            }
            builder.setNegativeButton(
                builder.context.getString(R.string.HC_NO)
            ) { dialog: DialogInterface, which: Int ->
                jsResult.cancel()
                dialog.cancel()
            }
            builder.setOnDismissListener { dialog: DialogInterface? -> jsResult.cancel() }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Runs after the property initializers above, so the LiveData objects exist when they are
     * seeded here.
     */
    init {
        webProgress.setValue(0)
        webState.setValue(LoadingState.STATE_LOADING)
        externalAction.setValue(ACTION_NONE)
        // Seeds connectivity once; later changes come from doubleCheckNetwork or the network
        // callback.
        isNetworkConnected.setValue(NetworkStatus.isConnected(getApplication()))
        myWebViewClient = MyWebViewClient()
        evvoniaGreen =
            ContextCompat.getColor(
                getApplication(),
                R.color.Green_20
            )
        statusBarColor.value = evvoniaGreen
    }
}
