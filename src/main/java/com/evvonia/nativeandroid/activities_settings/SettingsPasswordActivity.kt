/*
 * Runs a change-password screen with three fields: current password, new password and
 * confirmation. Text watchers re-check the new password against its rules and unlock the
 * confirmation field only when all rules pass; every edit then re-evaluates whether the update
 * button is enabled. Pressing the button, or Enter in the confirmation field, first authenticates
 * the user name with the current password and, only on a 200 reply, sends the new password in a
 * second request. On success the session, stored preferences and fingerprint data receive the new
 * value, a check animation plays and the screen closes; any failure goes through
 * onApiResponseFail, which restores the button and shows a snackbar.
 */
package com.evvonia.nativeandroid.activities_settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_settings_password.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Locale

/**
 * Handles its own click and focus events, so the same instance is registered as listener on
 * several views in init.
 */
class SettingsPasswordActivity : EvvoniaActivity(), View.OnClickListener, View.OnFocusChangeListener {

    //COLORS
    private lateinit var red: ColorStateList
    /**
     * Both tints are built in init and used only to colour current_divider: red after a rejected
     * current password, greyLight again on the next edit.
     */
    private lateinit var greyLight: ColorStateList

    //LIFE CYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view accessors used in init need this layout, so init must run after this
        // call.
        setContentView(R.layout.activity_settings_password)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Wires listeners after onCreate has inflated the layout.
        init()
    }

    private fun init() {
        red = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Red_30))
        greyLight = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Gray_10))

        //FOCUS
        currentPassword_editText.onFocusChangeListener = this
        newPassword_editText.onFocusChangeListener = this
        // The confirmation field starts unfocusable and only becomes editable once
        // checkRequirements sees a new password that meets every rule.
        confirmPassword_editText.isFocusable = false
        confirmPassword_editText.onFocusChangeListener = this

        //CLICK
        currentPasswordEye_imageView.setOnClickListener(this)
        newPasswordEye_imageView.setOnClickListener(this)
        verify_button.setOnClickListener(this)
        close_imageButton.setOnClickListener(this)

        //DISPLAY SPECIAL CHARACTER
        special_char_toolTip.text = getString(R.string.HC_SPECIAL_CHARACTER,
            " ! @ # $ % & * ~ - _ < > = ? |")

        // Submits from the keyboard: only a released Enter key while the button is enabled hides
        // the keyboard and consumes the event; every other key returns false so normal typing
        // still works.
        confirmPassword_editText.setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && verify_button.isEnabled) {
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                //API CALL
                if (verify_button.isEnabled && verify_button.isClickable) {
                    checkCurrentPassword()
                }
                return@setOnKeyListener true
            }
            false
        }

        //CURRENT PASSWORD
        currentPassword_editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Any edit of the current password clears the red error state set by a 401, and
                // resetting the tag to "true" lets checkAllFields enable the button again.
                current_divider.backgroundTintList = greyLight

                current_divider.tag = "true"

                checkAllFields()
            }
        })

        //NEW PASSWORD
        newPassword_editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Requirements are checked before checkAllFields so the confirmation field's state
                // is current when the button state is computed.
                checkRequirements(editable.toString())
                checkAllFields()
            }
        })

        //CONFIRM PASSWORD
        confirmPassword_editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // The mismatch hint appears only when the confirmation is non-empty and differs
                // from the new password, so an empty confirmation never shows it.
                confirmPassword_toolTipView.visibility =
                    when {
                        confirmPassword_editText.text.isNotEmpty() && newPassword_editText.text.toString() != confirmPassword_editText.text.toString() -> View.VISIBLE
                        else -> View.GONE
                    }

                checkAllFields()
            }
        })
    }

    /**
     * Updates the rule indicators for the new password and, from the combined result, locks or
     * unlocks the confirmation field and its eye toggle.
     */
    private fun checkRequirements(password: String) {
        when {
            password != "" -> {
                //Password requirements
                val containsAtLeast9Digits = password.length >= 9
                val containsUppercase = password.matches(".*[A-Z]+.*".toRegex())
                val containsLowercase = password.matches(".*[a-z]+.*".toRegex())
                val containsNumber = password.matches(".*\\d+.*".toRegex())
                // True when no character falls outside letters, digits and the listed specials;
                // "abc def1" fails because of the space, which shows tooltip_special.
                val containsJustAllowedSpecial =
                    !password.contains("[^0-9A-Za-z!@#$%&*~\\-_<>=?|]".toRegex())

                tooltip_min_imageView.isActivated = containsAtLeast9Digits
                tooltip_upper_imageView.isActivated = containsUppercase
                tooltip_lower_imageView.isActivated = containsLowercase
                tooltip_number_imageView.isActivated = containsNumber
                tooltip_special.visibility =
                    if (containsJustAllowedSpecial) View.GONE else View.VISIBLE

                // All five rules must hold: "Abcdefgh1" passes each one, while "abcdefgh1" fails
                // only the uppercase rule and keeps the confirmation locked.
                if ((containsAtLeast9Digits && containsUppercase) && (containsLowercase && containsNumber) && containsJustAllowedSpecial) {
                    //CONFIRM PASSWORD

                    confirmPassword_editText.isFocusable = true
                    confirmPassword_editText.isFocusableInTouchMode = true
                    confirmPassword.alpha = 1f
                    confirm_divider.alpha = 1f
                    // The confirmation eye toggle works only while the new password is valid; the
                    // else branch removes its listener.
                    confirmPasswordEye_imageView.setOnClickListener(this)

                    newPassword_toolTipView.visibility = View.GONE

                    // Rechecked here because the new password changed while the confirmation text
                    // did not, so a match can become a mismatch or the reverse.
                    confirmPassword_toolTipView.visibility =
                        when {
                            confirmPassword_editText.text.isNotEmpty() && newPassword_editText.text.toString() != confirmPassword_editText.text.toString() -> View.VISIBLE
                            else -> View.GONE
                        }
                } else {
                    newPassword_toolTipView.visibility = View.VISIBLE

                    confirmPassword_editText.isFocusable = false
                    confirmPassword.alpha = 0.4f
                    confirm_divider.alpha = 0.4f
                    confirmPasswordEye_imageView.setOnClickListener(null)

                    confirmPassword_toolTipView.visibility = View.GONE
                }
            }
            else -> newPassword_toolTipView.visibility = View.GONE
        }

    }

    /**
     * Called after every field edit. The button is enabled only when both new-password fields are
     * non-empty and equal, the current password is non-empty, and current_divider.tag is "true",
     * which a 401 reply sets to "false" until the current password is edited again.
     */
    private fun checkAllFields() {
        val fieldsOK = newPassword_editText.text!!.isNotEmpty()
                && confirmPassword_editText.text!!.isNotEmpty() && newPassword_editText.text!!.toString() == confirmPassword_editText.text!!.toString()
                && currentPassword_editText.text!!.isNotEmpty() && current_divider.tag == "true"

        verify_button.isEnabled = fieldsOK
        // Disabled state is shown by the grey text colour as well as by isEnabled.
        verify_button.setTextColor(if (fieldsOK) Color.WHITE else ContextCompat.getColor(applicationContext, R.color.Gray_10))
    }

    /**
     * The eye's tag records the current mode: any tag other than "hide", including none, means the
     * text is masked, so the first click shows plain text and sets "hide", and the next click
     * masks it again with a new PasswordTransformationMethod.
     */
    private fun showHidePasswords(edit_text: EditText, eye_imageView: ImageView) {
        val show = eye_imageView.tag != "hide"
        eye_imageView.setImageResource(if (show) R.drawable.ic_password_hide else R.drawable.ic_password_view)

        eye_imageView.tag = if (show) "hide" else "show"

        edit_text.transformationMethod = if (show) null else PasswordTransformationMethod()
        // Changing the transformation method can move the cursor, so it is put back at the end of
        // the text.
        edit_text.setSelection(edit_text.length())
    }

    //API CALL
    private fun checkCurrentPassword() {
        // When offline only a snackbar is shown and no request is made, leaving the button state
        // unchanged.
        if (NetworkStatus.isConnected(applicationContext)) {
            //CALL API
            val postValue = HashMap<String, String>()
            postValue["username"] = appInstance!!.session!!.userName
            postValue["password"] = currentPassword_editText.text.toString()

            // Enters the busy state: spinner shown, button text cleared and clicks blocked;
            // onApiResponseFail undoes this on failure, while on success the screen closes
            // instead.
            check_imageView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            verify_button.isClickable = false
            verify_button.text = ""

            val api = RetrofitController.getRetrofit(applicationContext,
                EvvoniaApiTags.POST_AUTHENTICATE).create(RetrofitInterfaces::class.java)
            api.authenticateUser(appInstance!!.session!!.token, postValue)
                .enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // Only an exact 200 counts as success, so any other 2xx reply is handled
                        // as a failure.
                        if (response.isSuccessful && response.code() == 200) {
                            // The password update is chained here, so it is never sent unless the
                            // current password was accepted.
                            updatePasswordApi()
                        } else {
                            LOGGER.fabricFailedApi(
                                "POST_AUTHENTICATE", response.code().toString(),
                                appInstance!!.session!!.userId)
                            onApiResponseFail(EvvoniaApiTags.POST_AUTHENTICATE, response.code())
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable?) {
                        // A transport failure without a message is logged as "999" and reported
                        // with code 999, which the non-401 branch turns into a generic error.
                        LOGGER.fabricFailedApi("POST_AUTHENTICATE", t?.message ?: "999",
                            appInstance!!.session!!.userId)
                        onApiResponseFail(EvvoniaApiTags.POST_AUTHENTICATE, 999)
                    }
                })
        } else {
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                this@SettingsPasswordActivity.layout,
                getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
        }
    }

    /**
     * Sends the confirmation text as the new password; checkAllFields only enables submission
     * while it equals the new-password field.
     */
    private fun updatePasswordApi() {
        //CALL API
        val postValue = HashMap<String, String>()
        postValue["password"] = confirmPassword_editText.text.toString()

        val api = RetrofitController.getRetrofit(applicationContext,
            EvvoniaApiTags.PUT_USER).create(RetrofitInterfaces::class.java)
        api.updateUserProfile(
            appInstance!!.session!!.token,
            appInstance!!.session!!.userId,
            postValue
        ).enqueue(
            object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful && response.code() == 200) {
                        progressBar.visibility = View.INVISIBLE
                        // The stored session password, userAuthToken and fingerprintToken all
                        // receive this same converted value, not the plain text.
                        appInstance!!.session!!.password =
                            DataHandler.convertToHexEncrypted(confirmPassword_editText.text.toString())
                        myPrefs.userAuthToken = appInstance!!.session!!.password!!

                        // The static post data is rebuilt because it includes the session
                        // password, which has just changed.
                        appInstance!!.session!!.staticPostValue = DataHandler.getStaticPost(
                            myPrefs.deviceUDID,
                            appInstance!!.session!!.userName,
                            appInstance!!.session!!.password!!,
                            appInstance!!.session!!.selectedPropertyID,
                            appInstance!!.session!!.impersonating,
                            DataHandler.getVersionName(this@SettingsPasswordActivity)
                        )

                        // Stored fingerprint credentials are refreshed only when fingerprints are
                        // enabled and were saved for this same user id; otherwise they are left
                        // untouched.
                        if (myPrefs.fingerprintEnabled) {
                            if (myPrefs.fingerprintId ==
                                appInstance!!.session!!.userId.toString()
                            ) {
                                myPrefs.fingerprintUsername =
                                    appInstance!!.session!!.userName.toLowerCase(Locale.getDefault())
                                myPrefs.fingerprintToken =
                                    appInstance!!.session!!.password!!
                            }
                        }

                        check_imageView.visibility = View.VISIBLE

                        (check_imageView.drawable as AnimatedVectorDrawable).apply {
                            registerAnimationCallback(object : Animatable2.AnimationCallback() {
                                override fun onAnimationEnd(drawable: Drawable) {
                                    super.onAnimationEnd(drawable)
                                    GlobalUI.defaultVibrate(applicationContext)
                                    GlobalUI.globalCustomToast(applicationContext,
                                        getString(R.string.HC_SUCCESS_UPDATED_ACCOUNT),
                                        Toast.LENGTH_SHORT, R.drawable.ic_check_circle)
                                    onBackPressed()
                                }
                            })
                            start()
                        }

                    } else {
                        LOGGER.fabricFailedApi(
                            "PUT_USER_PASSWORD", response.code().toString(),
                            appInstance!!.session!!.userId)
                        onApiResponseFail(EvvoniaApiTags.PUT_USER, response.code())
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable?) {
                    LOGGER.fabricFailedApi("PUT_USER_PASSWORD", t?.message ?: "999",
                        appInstance!!.session!!.userId)
                    // For PUT_USER the code does not change the message, since onApiResponseFail
                    // shows the generic error for every non-authenticate request.
                    onApiResponseFail(EvvoniaApiTags.PUT_USER, -999)
                }
            }
        )
    }

    //OTHER
    fun onApiResponseFail(requestCode: Int, errorCode: Int) {

        if (requestCode == EvvoniaApiTags.POST_AUTHENTICATE) {
            if (errorCode == 401) {
                //INVALID PASS
                GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                    this@SettingsPasswordActivity.layout,
                    getString(R.string.HC_INCORRECT_PASSWORD), null, true)
                // Marks the current password as wrong: red divider and tag "false" keep
                // checkAllFields from re-enabling the button until that field is edited.
                current_divider.backgroundTintList = red
                current_divider.tag = "false"
                verify_button.isEnabled = false
                currentPassword_editText.requestFocus()
            } else {
                //SOMETHING WENT WRONG
                GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                    this@SettingsPasswordActivity.layout,
                    getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
            }
        } else {
            //SOMETHING WENT WRONG
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED,
                this@SettingsPasswordActivity.layout,
                getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
        }

        // Leaves the busy state entered in checkCurrentPassword for every failure path, so the
        // user can submit again.
        check_imageView.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE
        verify_button.isClickable = true
        verify_button.text = getString(R.string.HC_UPDATE)
    }

    override fun onClick(v: View) {
        // Every handled click vibrates first, including the close button.
        GlobalUI.defaultVibrate(this)

        when (v.id) {
            R.id.close_imageButton ->
                onBackPressed()

            R.id.currentPasswordEye_imageView ->
                //CURRENT PASSWORD SHOW/HIDE
                showHidePasswords(
                    currentPassword_editText,
                    findViewById(R.id.currentPasswordEye_imageView)
                )

            // This case only fires while checkRequirements has attached the listener, meaning the
            // new password currently meets every rule.
            R.id.confirmPasswordEye_imageView ->
                //CONFIRM PASSWORD SHOW/HIDE
                showHidePasswords(
                    confirmPassword_editText,
                    findViewById(R.id.confirmPasswordEye_imageView)
                )

            R.id.newPasswordEye_imageView ->
                //NEW PASSWORD SHOW/HIDE
                showHidePasswords(newPassword_editText, findViewById(R.id.newPasswordEye_imageView))

            R.id.verify_button ->
                //API CALL
                checkCurrentPassword()
        }
    }

    /**
     * Highlights the label that matches the field gaining focus and clears it when focus leaves.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (v!!.id) {
            R.id.currentPassword_editText -> currentPassword.isActivated = hasFocus
            R.id.newPassword_editText -> newPassword.isActivated = hasFocus
            R.id.confirmPassword_editText -> confirmPassword.isActivated = hasFocus
        }
    }
}
