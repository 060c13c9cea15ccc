/*
 * Collects the app's shared UI helpers as one stateless-looking object that in fact caches two
 * things: a Lato typeface loaded on first use and a single Toast reused for every message. Image
 * helpers decode Base64 bitmaps, make scaled square thumbnails and cut profile-style circular
 * crops. Snackbar and dialog builders inflate the app's own layouts, wire click handlers that
 * vibrate before acting, and style text with the cached typeface. Several helpers cast the given
 * Context to Activity, or to LandingPageActivity, so callers must pass an activity of that type.
 * The platform version picks the vibration, HTML and toast code paths.
 */
package com.evvonia.nativeandroid.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.misc_activities.LegalActivity
import java.io.IOException

object GlobalUI {

    /** < -- Styling Content -- > **/
    fun decodeBitmap(encoded: String): Bitmap {
        // The input text is turned into UTF-8 bytes and Base64-decoded with default flags, and
        // those raw bytes are handed to BitmapFactory as an encoded image.
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        val decodedString = Base64.decode(bytes, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size, BitmapFactory.Options())
    }

    /**
     * Loads the font from assets on the first call and stores it in lato. Later calls return that
     * same instance whatever context is passed.
     */
    fun getLato(context: Context): Typeface {
        if (lato == null) lato = Typeface.createFromAsset(context.assets, "fonts/lato_regular.ttf")
        return lato!!
    }

    /**
     * Returns [width, height] in pixels, indexed by WIDTH and HEIGHT. Each fallback runs only if
     * the earlier source left either value at 0. For example, getSize giving 1080x0 triggers the
     * DisplayMetrics read.
     */
    fun getScreenDimen(context: Context): IntArray {
        val widthHeight = intArrayOf(0, 0)

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay

        val size = Point()
        display.getSize(size)
        widthHeight[WIDTH] = size.x
        widthHeight[HEIGHT] = size.y

        if (!isScreenSizeRetrieved(widthHeight)) {
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            widthHeight[WIDTH] = metrics.widthPixels
            widthHeight[HEIGHT] = metrics.heightPixels
        }

        if (!isScreenSizeRetrieved(widthHeight)) {
            widthHeight[WIDTH] = display.width
            widthHeight[HEIGHT] = display.height
        }
        return widthHeight
    }

    /**
     * True only when both entries are non-zero, so a single zero dimension counts as not
     * retrieved.
     */
    private fun isScreenSizeRetrieved(widthHeight: IntArray) = widthHeight[WIDTH] != 0 && widthHeight[HEIGHT] != 0

    /** < -- Commonly Used Operations --> **/
    fun getTextInHtml(text: String): Spanned {
        // Strictly greater than N, so API 24 itself takes the legacy single-argument fromHtml.
        // Only later versions get the CSS-colour option.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            Html.fromHtml(text)
        }
    }

    fun getPixelsFromDp(dp: Float): Float {
        // Uses the system display density, not a themed context's, so 16dp at density 2.625 gives
        // 42px. The result is fractional and is not rounded.
        val displayMetrics = Resources.getSystem().displayMetrics
        return dp * displayMetrics.density
    }

    /**
     * Returns null when the image cannot be read (IOException) or when a null value leads to a
     * NullPointerException. Callers must handle a null result.
     */
    fun createThumbnail(uri: String, context: Context): Bitmap? {
        return try {
            val bmpOriginal = MediaStore.Images.Media.getBitmap(context.applicationContext.contentResolver, Uri.parse(uri))

            val minLength: Int
            val outputBmp: Bitmap
            // Photo booth images take the top-left square with no offset. All other images go
            // through extractThumbnail, which centre-crops to the square side.
            if (uri.contains("EvvoniaPhotoBooth") && bmpOriginal != null) {
                minLength = Math.min(bmpOriginal.width, bmpOriginal.height)
                outputBmp = Bitmap.createBitmap(bmpOriginal, 0, 0, minLength, minLength)
            } else {
                minLength = Math.min(bmpOriginal.width, bmpOriginal.height)
                outputBmp = ThumbnailUtils.extractThumbnail(bmpOriginal, minLength, minLength)
            }

            // Thumbnail is scaled down to a fifth of the square side.
            val size = Math.round(minLength * 0.2f)
            // Scaled without filtering, then copied into a mutable ARGB_8888 bitmap. That copy is
            // what the method returns.
            val outputBm = Bitmap.createScaledBitmap(outputBmp, size, size, false)
            outputBm.copy(Bitmap.Config.ARGB_8888, true)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: NullPointerException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The square is taken from the top-left corner, not the centre, and always becomes a 600x600
     * circle with transparent corners. For example, 800x1200 → 800x800 → scaled to 600x600.
     */
    fun cropEvvoniaImage(bitmap: Bitmap): Bitmap {
        //Crops image to a square.
        val minLength: Int = Math.min(bitmap.width, bitmap.height)
        val outputBmp = Bitmap.createBitmap(bitmap, 0, 0, minLength, minLength)

        val bitmapARGB = outputBmp.copy(Bitmap.Config.ARGB_8888, true)
        val outputImage = Bitmap.createScaledBitmap(bitmapARGB, 600, 600, true)

        //Crops image to a circle.
        val output = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        val rect = Rect(0, 0, 600, 600)
        val rectF = RectF(rect)

        val paint = Paint()
        // Only the alpha of this fill matters. SRC_IN below keeps bitmap pixels only where the
        // oval was drawn, so the colour itself never shows.
        paint.color = -12434878
        paint.isAntiAlias = true
        paint.isFilterBitmap = true

        val canvas = Canvas(output)
        // Clears the canvas to fully transparent so that the area outside the oval stays
        // see-through after compositing.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawOval(rectF, paint)
        // The xfermode must be set after the oval is drawn and before the bitmap. Setting it
        // earlier would mask the oval against an empty canvas and leave nothing visible.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(outputImage, rect, rect, paint)

        return output
    }

    /************* Snackbar & Toasts  */
    fun customEvvoniaSnackBar(context: Context, alertType: Int, parentLayout: View, message: String, action: String?, vibrate: Boolean) {
        val snackbar = Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG)
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        val defaultLayout = snackbarLayout.findViewById<TextView>(R.id.snackbar_text)
        // INVISIBLE rather than GONE, so the stock text view keeps its space while the custom
        // layout shows the message.
        defaultLayout.visibility = View.INVISIBLE

        val inflater = (context as Activity).layoutInflater
        val customLayout = inflater.inflate(R.layout.component_snackbar_layout, null)
        customLayout.findViewById<TextView>(R.id.message_textView).text = message

        // With an action, the close icon is hidden and the action text replaces it. Any action
        // string other than CAMERA_STORAGE or FINGERPRINT only vibrates on tap and does nothing
        // else.
        if (action != null) {
            customLayout.findViewById<ImageView>(R.id.close_imageView).visibility = View.INVISIBLE
            customLayout.findViewById<TextView>(R.id.action_textView).visibility = View.VISIBLE
            customLayout.findViewById<TextView>(R.id.action_textView).setOnClickListener {
                defaultVibrate(context)
                when {
                    // The result arrives in the activity's onRequestPermissionsResult under the
                    // IntentKeys request code.
                    action == CAMERA_STORAGE -> ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), IntentKeys.CAMERA_STORAGE_REQUEST_CODE)
                    action == FINGERPRINT -> ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.USE_FINGERPRINT), IntentKeys.FINGERPRINT_REQUEST_CODE)
                }
            }
        } else {
            // Without an action, the close icon is the only way to dismiss early; otherwise the
            // bar times out after LENGTH_LONG.
            customLayout.findViewById<ImageView>(R.id.close_imageView).setOnClickListener {
                defaultVibrate(context)
                snackbar.dismiss()
            }
        }

        when (alertType) {
            COLOR_RED -> {
                snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.Red_30))
                customLayout.findViewById<ImageView>(R.id.icon_imageView).setImageResource(R.drawable.ic_round_error)
                customLayout.findViewById<ImageView>(R.id.icon_imageView).imageTintList = null
            }
            COLOR_BLUE -> {
                snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.Blue_20))
                customLayout.findViewById<ImageView>(R.id.icon_imageView).setImageResource(R.drawable.ic_round_success)
                // Success is the only style that tints its icon white. The red and yellow styles
                // clear any tint so the drawable's own colours show.
                customLayout.findViewById<ImageView>(R.id.icon_imageView).imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
            COLOR_YELLOW -> {
                snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.Yellow_40))
                customLayout.findViewById<ImageView>(R.id.icon_imageView).setImageResource(R.drawable.ic_round_system)
                customLayout.findViewById<ImageView>(R.id.icon_imageView).imageTintList = null
            }
        }

        // Index 0 inserts the custom layout before the Snackbar's existing children.
        snackbarLayout.addView(customLayout, 0)
        if (vibrate) {
            longVibrate(context)
        }
        snackbar.show()
    }

    /**
     * Builds but does not show the bar, so the caller must call show and keep the reference. The
     * cast means context must be an Activity.
     */
    fun getNetworkSnackBar(context: Context, message: String, parentLayout: View): Snackbar {
        val snackbar = Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG)
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        val defaultLayout = snackbarLayout.findViewById<TextView>(R.id.snackbar_text)
        defaultLayout.visibility = View.INVISIBLE

        val inflater = (context as Activity).layoutInflater
        val customLayout = inflater.inflate(R.layout.component_snackbar_layout, null)
        // Indefinite duration means the bar stays up until code dismisses it.
        snackbar.duration = Snackbar.LENGTH_INDEFINITE
        customLayout.findViewById<TextView>(R.id.message_textView).text = message
        customLayout.findViewById<ImageView>(R.id.icon_imageView).setImageResource(R.drawable.ic_heartbreak)
        customLayout.findViewById<ImageView>(R.id.close_imageView).setImageResource(R.drawable.ic_retry_small)
        customLayout.findViewById<ImageView>(R.id.close_imageView).setOnClickListener {
            defaultVibrate(context)
            // Retry only dismisses when NetworkStatus.isConnected reports true. Otherwise the tap
            // just vibrates and the bar stays.
            if (NetworkStatus.isConnected(context)) snackbar.dismiss()
        }

        snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.Gray_60))
        snackbarLayout.addView(customLayout, 0)
        return snackbar
    }

    /**
     * A single toast is built from the application context and reused by every later call.
     */
    private var globalToast: Toast? = null

    /**
     * The first call creates the shared toast from the application context. Below API 30 it also
     * attaches the custom view with Lato and a gray tint. Later calls reuse it, so only the first
     * call's styling is ever applied.
     */
    fun globalCustomToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT, iconID: Int = 0) {
        if (globalToast == null) {
            globalToast = Toast(context.applicationContext)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                globalToast?.view = View.inflate(context.applicationContext, R.layout.component_evvonia_toast, null)
                val text = globalToast?.view?.findViewById<TextView>(R.id.toast_text)
                text?.typeface = getLato(context)
                globalToast?.view?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Gray_50))
            }
        }
        // iconID 0 means no icon. The icon and duration only take effect below API 30.
        showCustomToast(globalToast, message, iconID, duration)
    }

    private fun showCustomToast(toast: Toast?, message: String, iconID: Int, duration: Int) {
        if (toast != null) {
            // From API 30 no custom view was attached, so only setText is used. The icon is
            // ignored and the duration stays as first created.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (iconID != 0) {
                    toast.view?.findViewById<ImageView>(R.id.toast_icon)?.setImageResource(iconID)
                    toast.view?.findViewById<ImageView>(R.id.toast_icon)?.visibility = View.VISIBLE
                } else toast.view?.findViewById<ImageView>(R.id.toast_icon)?.visibility = View.GONE

                // A toast already on screen is cancelled before its view is updated, so the new
                // text is shown by the following show call.
                if (toast.view != null && toast.view!!.isShown) toast.cancel()
                toast.duration = duration
                toast.view?.findViewById<TextView>(R.id.toast_text)?.text = message
            } else toast.setText(message)
            toast.show()
        }
    }


    /****************** AlertDialogs: Exit, Logout, Privacy, Unsaved Changes, Updates */
    fun getGlobalEvvoniaAlertDialog(activity: Activity, mode: Int): AlertDialog {
        val builder = AlertDialog.Builder(activity, R.style.MyAlertDialog)
        when (mode) {
            ALERT_EXIT -> {
                builder.setCancelable(true)
                builder.setMessage(R.string.HC_EXIT_CONFIRMATION)
                builder.setPositiveButton(R.string.HC_YES) { _: DialogInterface?, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    activity.finish()
                }
                builder.setNegativeButton(R.string.HC_NO) { dialog: DialogInterface, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    dialog.cancel()
                }
            }
            ALERT_LOGOUT -> {
                builder.setCancelable(true)
                builder.setMessage(R.string.HC_LOGOUT_CONFIRMATION)
                builder.setPositiveButton(R.string.HC_YES) { _: DialogInterface?, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    // Requires activity to be a LandingPageActivity with a non-null appInstance,
                    // or the cast or !! throws.
                    GlobalFunctions.logout((activity as LandingPageActivity).appInstance!!, false, "Default")
                }
                builder.setNegativeButton(R.string.HC_NO) { dialog: DialogInterface, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    dialog.cancel()
                }
            }
            ALERT_PRIVACY -> {
                // Not cancelable, so back and outside taps do nothing and only the two buttons
                // close it.
                builder.setCancelable(false)
                builder.setTitle(R.string.HC_MESSAGE_FROM_EVVONIA)
                builder.setMessage(R.string.HC_UPDATED_PRIVACY_NOTICE)
                builder.setPositiveButton(R.string.HC_READ_MORE) { _: DialogInterface?, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    activity.startActivity(Intent(activity, LegalActivity::class.java).putExtra("INTENT_CASE", "PRIVACY_KEY"))
                }
                builder.setNegativeButton(R.string.HC_DISMISS) { dialog: DialogInterface, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    dialog.cancel()
                }
                // Runs on any dismissal, so both Read more and Dismiss end in acceptAgreement.
                // Like the logout case, this needs a LandingPageActivity.
                builder.setOnDismissListener {
                    (activity as LandingPageActivity).acceptAgreement()
                }
            }
            ALERT_EXIT_FORM -> {
                builder.setCancelable(true)
                builder.setMessage(R.string.HC_UNSAVED_CHANGES_ARE_YOU_SURE)
                builder.setPositiveButton(R.string.HC_YES) { _: DialogInterface?, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    activity.finish()
                }
                builder.setNegativeButton(R.string.HC_NO) { dialog: DialogInterface, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    dialog.cancel()
                }
            }
            ALERT_IMPORTANT_UPDATE -> {
                builder.setCancelable(false)
                builder.setTitle(R.string.HC_GET_THE_UPDATE)
                builder.setMessage(R.string.HC_FOR_THE_BEST_EXPERIENCE)
                builder.setPositiveButton(R.string.HC_UPDATE) { _: DialogInterface?, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(EvvoniaConfig.EVVONIA_PLAY_STORE))
                    // If no app can handle the store link, it falls back to the in-app web view
                    // with a slide transition.
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(activity, ExternalWebViewActivity::class.java).putExtra("EXT_URL", EvvoniaConfig.EVVONIA_PLAY_STORE))
                        activity.overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                    }
                }
                builder.setNegativeButton(R.string.HC_LATER) { dialog: DialogInterface, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    dialog.cancel()
                }
            }
            // Offers no negative button and cannot be cancelled. Unlike the important update, its
            // web-view fallback sets no transition.
            ALERT_CRITICAL_UPDATE -> {
                builder.setCancelable(false)
                builder.setTitle(R.string.HC_UPDATE_YOUR_APP)
                builder.setMessage(R.string.HC_YOULL_NEED_TO_UPDATE)
                builder.setPositiveButton(R.string.HC_UPDATE_NOW) { _: DialogInterface?, _: Int ->
                    defaultVibrate(activity.applicationContext)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(EvvoniaConfig.EVVONIA_PLAY_STORE))
                    if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
                    else activity.startActivity(Intent(activity, ExternalWebViewActivity::class.java).putExtra("EXT_URL", EvvoniaConfig.EVVONIA_PLAY_STORE))
                }
            }
        }

        val dialog = builder.create()
        val plex = getLato(activity)
        dialog.setOnShowListener {
            // Only the privacy and important-update dialogs get a bold title. The !! means the
            // message view must exist, which holds for every mode that sets a message.
            if (mode == ALERT_PRIVACY || mode == ALERT_IMPORTANT_UPDATE) dialog.findViewById<TextView>(R.id.alertTitle)!!.setTypeface(plex, Typeface.BOLD)
            dialog.findViewById<TextView>(android.R.id.message)!!.setTypeface(plex, Typeface.NORMAL)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(plex, Typeface.BOLD)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(plex, Typeface.BOLD)
        }
        return dialog
    }

    /** < -- Native pop-ups and vibrations ok --> **/
    fun defaultVibrate(context: Context) {
        // A 10 ms tap. On API 26+ amplitude 200 is used, within the 1–255 range VibrationEffect
        // accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(10, 200))
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(10)
        }
    }

    /**
     * A 200 ms buzz at the device's default strength. Unlike defaultVibrate, any exception here is
     * printed and swallowed, so it never throws.
     */
    fun longVibrate(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the confirm button is its only
     * exit. Views are filled in the show listener, and the image is loaded asynchronously with
     * Glide into the background view.
     */
    fun customEvvoniaMessage(context: Context, header: String, message: String, imageUrl: String, link: String) {
        val rootView = View.inflate(context, R.layout.component_evvonia_message, null)
        val builder = AlertDialog.Builder(context, R.style.AppTheme_DialogStyle)
        builder.setView(rootView)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setOnShowListener {
            rootView.findViewById<TextView>(R.id.message_header).text = header
            rootView.findViewById<TextView>(R.id.message_content).text = message
            Glide.with(context).asDrawable().load(Uri.parse(imageUrl)).into(rootView.findViewById<ImageView>(R.id.message_background))

            // The info icon stays hidden unless link differs from the literal text "null". An
            // empty link would still show it.
            if (link != "null") {
                rootView.findViewById<ImageView>(R.id.message_info).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.message_info).setOnClickListener {
                    defaultVibrate(context)
                    // No resolveActivity check is done here, unlike the update dialogs.
                    context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)))
                }
            }

            rootView.findViewById<Button>(R.id.message_confirm).setOnClickListener {
                defaultVibrate(context)
                dialog.cancel()
            }
        }
        dialog.show()
    }

    /** < -- General Constants --> **/
    const val WIDTH = 0
    const val HEIGHT = 1

    /**
     * These values are passed as alertType to customEvvoniaSnackBar.
     */
    const val COLOR_RED = 100
    const val COLOR_BLUE = 200
    const val COLOR_YELLOW = 300

    /** < -- AlertDialog Constants --> **/
    const val ALERT_EXIT = 1
    const val ALERT_LOGOUT = 2
    const val ALERT_PRIVACY = 3
    const val ALERT_EXIT_FORM = 4
    const val ALERT_IMPORTANT_UPDATE = 5
    const val ALERT_CRITICAL_UPDATE = 6

    /** < -- Snackbar Constants --> **/
    const val CAMERA_STORAGE = "CAMERA_STORAGE"
    /**
     * These values are passed as the action to customEvvoniaSnackBar.
     */
    const val FINGERPRINT = "FINGERPRINT"

    /** < -- Default Typeface --> **/
    private var lato: Typeface? = null
}
