/*
 * Lets the user change the email stored in their session and send it to the server as a profile
 * update. The layout is set in onCreate and the widgets are wired in onPostCreate through init,
 * which fills the field from the session. Each edit re-runs checkET to switch the verify button
 * and erase icon on or off. Enter or the button calls verify, which checks the pattern and then
 * calls updateEmail. The pending request is kept in call so onStop can cancel it, and its result
 * goes to apiSuccess or apiFailed; the email field carries the typed value from verify to
 * apiSuccess.
 */
package com.evvonia.nativeandroid.activities_settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_settings_email.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsEmailActivity : EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_email)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        init()
    }

    override fun onStop() {
        // Aborts an update still in flight when the screen leaves the foreground; call stays null
        // until updateEmail has run once, hence the safe call.
        call?.cancel()

        super.onStop()
    }

    private fun init() {
        close_imageButton.setOnClickListener(this)
        verify_button.setOnClickListener(this)

        email_editText.setText(appInstance!!.session!!.email)
        // The wrapper's activated state follows focus, so the layout can style the focused field.
        email_editText.onFocusChangeListener = View.OnFocusChangeListener { _, b -> email_layout.isActivated = b }
        erase_imageView.setOnClickListener(this)
        email_editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // nothing
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // nothing
            }

            override fun afterTextChanged(editable: Editable) {
                // Passes false so the cursor is not moved while the user types.
                checkET(false)
            }
        })
        // Acts only on the key-up of Enter, so one press calls verify once; returning true
        // consumes the key, and any other key falls through to default handling.
        email_editText.setOnKeyListener { view, i, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_ENTER) {
                verify()
                val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (im.isActive)
                    im.hideSoftInputFromWindow(view.windowToken, 0)
                true
            } else false
        }

        // Sets the initial button and icon state for the prefilled text and puts the cursor at its
        // end.
        checkET(true)
    }

    //--------------
    // ON CLICK
    //--------------

    override fun onClick(view: View) {
        GlobalUI.defaultVibrate(this)
        when (view.id) {
            R.id.verify_button -> {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                verify()
            }
            // Clearing the field fires the watcher, which disables the button and hides this icon.
            R.id.erase_imageView -> email_editText.setText("")
            R.id.close_imageButton -> onBackPressed()
        }
    }

    //--------------
    // VALIDATION
    //--------------

    internal lateinit var email: String

    private fun verify() {
        email = email_editText.text.toString()

        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) updateEmail() else
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, layout, getString(R.string.HC_EMAIL_VALIDATION), null, true)
    }

    /**
     * Only an exactly empty string counts as empty, so text made only of spaces still enables the
     * button.
     */
    private fun checkET(focus: Boolean) {
        if (email_editText.text.toString() == "") {
            verify_button.isEnabled = false
            verify_button.setTextColor(ContextCompat.getColor(applicationContext, R.color.Gray_10))
            erase_imageView.visibility = View.INVISIBLE
        } else {
            if (focus) email_editText.setSelection(email_editText.length())
            verify_button.isEnabled = true
            verify_button.setTextColor(Color.WHITE)
            erase_imageView.visibility = View.VISIBLE
        }
    }

    //------------------
    // API PUT USER EMAIL
    //------------------
    private var call: Call<Void>? = null

    private fun updateEmail() {
        // When offline, no request is built and only the connection snackbar is shown.
        if (NetworkStatus.isConnected(applicationContext)) {
            val map = hashMapOf("email" to email)
            // The button is made unclickable, not disabled, so it keeps its white text colour
            // while repeat taps are blocked; its text is blanked so the spinner shows instead.
            verify_button.isClickable = false
            verify_button.text = ""
            check_imageView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE

            // The body is a single "email" entry, sent with the session token and user id.
            call = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.PUT_USER).create(RetrofitInterfaces::class.java).updateUserProfile(appInstance!!.session!!.token, appInstance!!.session!!.userId, map)
            call?.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Only a 200 counts as success, so another 2xx such as 204 also logs the code
                    // and goes to apiFailed.
                    if (!(response.isSuccessful && response.code() == 200))
                        LOGGER.fabricFailedApi("PUT_USER_EMAIL", "" + response.code(), appInstance!!.session!!.userId).also { apiFailed() }
                    else apiSuccess()
                }

                override fun onFailure(call: Call<Void>, t: Throwable?) {
                    // Logs the throwable's message, or "999" when there is no throwable or no
                    // message.
                    LOGGER.fabricFailedApi("PUT_USER_EMAIL", "" + (t?.message
                            ?: "999"), appInstance!!.session!!.userId)
                    apiFailed()
                }
            })
        } else GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, layout, getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
    }

    //--------------
    // API CALLBACK
    //--------------

    private fun apiSuccess() {
        // The session email is overwritten only here, after the server accepted the change; the
        // cast throws if the check image's drawable is not animated.
        verify_button.isClickable = true
        progressBar.visibility = View.INVISIBLE
        check_imageView.visibility = View.VISIBLE
        appInstance!!.session!!.email = email
        (check_imageView.drawable as AnimatedVectorDrawable).apply {
            registerAnimationCallback(object : Animatable2.AnimationCallback() {
                // Vibration, toast and closing the screen wait until the check animation finishes.
                override fun onAnimationEnd(drawable: Drawable?) {
                    super.onAnimationEnd(drawable)
                    GlobalUI.defaultVibrate(this@SettingsEmailActivity)
                    GlobalUI.globalCustomToast(applicationContext, getString(R.string.HC_SUCCESS_UPDATED_ACCOUNT), Toast.LENGTH_SHORT, R.drawable.ic_check_circle)
                    onBackPressed()
                }
            })
            start()
        }
    }

    /**
     * Restores the label blanked in updateEmail; the check image stays hidden, so the button shows
     * its text again.
     */
    private fun apiFailed() {
        verify_button.isClickable = true
        progressBar.visibility = View.INVISIBLE
        verify_button.text = getString(R.string.HC_UPDATE)
        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
    }
}
