/*
 * Serves a web view hosted in an Activity: it shows load progress, intercepts JavaScript alerts
 * and confirms, and answers file-input requests with a chooser offering a gallery pick plus a
 * camera capture. onShowFileChooser keeps the page's ValueCallback in filePathCallback and starts
 * the chooser for result with WEB_VIEW_INPUT_FILE_REQUEST_CODE. The camera intent records the
 * target file in cameraPhotoPath; both fields are internal, so other code in the module can read
 * them when the result arrives and clear the callback through setFilePathCallbackNull. The client
 * casts context to Activity for results, permissions and the snackbar, so it must be built with an
 * Activity.
 */
package com.evvonia.nativeandroid.app_webview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.EvvoniaConfig

import java.io.File
import java.io.IOException

class MyFullWebChromeClient(private val context: Context, private val progressBar: ProgressBar) : WebChromeClient() {

    /**
     * Holds at most one pending callback; a new chooser request first answers the old one with
     * null.
     */
    internal var filePathCallback: ValueCallback<Array<Uri>?>? = null

    internal var cameraPhotoPath: String? = null

    // CAMERA INTENT
    private val takePictureIntent: Intent?
        get() {
            // Each read builds a new intent and a new temp file. It returns null if the file
            // cannot be created, and returns the intent without EXTRA_OUTPUT when no camera app
            // resolves.
            val r = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (r.resolveActivity(context.packageManager) != null) {
                try {
                    val file = createImageFile()
                    r.putExtra("PhotoPath", cameraPhotoPath)
                    cameraPhotoPath = "file:" + file.absolutePath
                    // The camera app receives a FileProvider content URI for the temp file rather
                    // than a raw file path.
                    r.putExtra(
                        MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            context.applicationContext,
                            "com.evvonia.fileprovider",
                            file
                        )
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                    return null
                }

            }
            return r
        }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        LOGGER.logInformation("onJsAlert", message)
        // Alerts containing the connection-dropped text are cancelled and reported as handled, so
        // no dialog appears; any other alert takes the default path.
        return if (message.contains("ALERT: Internet Connection Dropped. Please Reconnect.")) {
            result.cancel()
            true
        } else {
            super.onJsAlert(view, url, message, result)
        }
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        LOGGER.logInformation("onJsConfirm", message)
        // When offline, the confirm is cancelled at once, so the page sees false. Returning true
        // in both cases tells WebView this client settles the result.
        if (NetworkStatus.isConnected((context))) createConfirmDialog(message, result)
        else result.cancel()
        return true
    }

    override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>?>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        if (filePathCallback != null) {
            filePathCallback!!.onReceiveValue(null)
        }
        filePathCallback = filePath

        // From Android R on, only CAMERA is checked; earlier versions also need
        // WRITE_EXTERNAL_STORAGE.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        ) {

            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            val pictureIntent = if (takePictureIntent != null) arrayOf((takePictureIntent as Parcelable?)) else null
            try {
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                if (pictureIntent != null) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pictureIntent)
                }
                chooserIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.HC_PHOTO_UPLOAD))
                chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent)
                // If nothing resolves the chooser, no activity starts but true is still returned,
                // and the callback stays pending until the next request replaces it.
                val canResolve = chooserIntent.resolveActivity(context.applicationContext.packageManager) != null
                if (canResolve) {
                    (context as Activity).startActivityForResult(chooserIntent, IntentKeys.WEB_VIEW_INPUT_FILE_REQUEST_CODE)
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        } else {
            // Without both permissions (only the camera from R on, where the write permission is
            // never granted), the pending callback is dropped and the user must start the upload
            // again after granting.
            requestCameraStoragePermission()
            setFilePathCallbackNull()
            return false
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Above M the bar animates to the new value; otherwise the plain setter is used.
        if (view != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            progressBar.setProgress(newProgress, true)
        } else if (view != null) {
            progressBar.progress = newProgress
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile adds a unique suffix, giving names such as "IMG_<date>_<digits>.jpg".
        val imageFileName = "IMG_" + DateHelper.getFileNameDate() + "_"
        @Suppress("DEPRECATION")
        var storageDir = EvvoniaConfig.STORAGE_DIR_FILE
        // If the configured directory is missing and mkdir cannot create it, the file goes to the
        // external storage root instead.
        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                storageDir = File(Environment.getExternalStorageDirectory().toString())
            }

        }
        @Suppress("DEPRECATION")
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    private fun requestCameraStoragePermission() {
        // When a rationale is due for either permission, a red snackbar with the CAMERA_STORAGE
        // action is shown. Otherwise both permissions are requested under
        // CAMERA_STORAGE_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.CAMERA)
            ||
            ActivityCompat.shouldShowRequestPermissionRationale(context as Activity,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            GlobalUI.customEvvoniaSnackBar(context, GlobalUI.COLOR_RED, (context.findViewById<View>(R.id.coordinator_layout) as CoordinatorLayout), context.getString(R.string.HC_ACCESS_REQUIRED_FEATURE),GlobalUI.CAMERA_STORAGE, true)

        } else {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                IntentKeys.CAMERA_STORAGE_REQUEST_CODE
            )
        }
    }

    // FILE PATH
    internal fun setFilePathCallbackNull() {
        filePathCallback = null
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Yes confirms and No cancels, and
     * the dismiss listener also calls cancel after either button closes the dialog.
     */
    private fun createConfirmDialog(message: String, jsResult: JsResult) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.GLOBAL_evvonia))
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.HC_YES)) { _, _ -> jsResult.confirm() }
                .setNegativeButton(context.getString(R.string.HC_NO)) { dialog, _ ->
                    jsResult.cancel()
                    dialog.cancel()
                }
                .setOnDismissListener { jsResult.cancel() }

        val alert = builder.create()
        alert.show()
    }
}
