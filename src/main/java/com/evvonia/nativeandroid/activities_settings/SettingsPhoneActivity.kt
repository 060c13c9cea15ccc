/*
 * Lets the user view, edit and save their phone number from settings, along with the country it
 * belongs to. After the layout is set, init reads the saved number and preferred country from the
 * session, shows the flag and calling code, attaches a formatting watcher and opens the phone hint
 * picker if the field is empty. Tapping the flag opens a country list, and its result replaces
 * both the country and the watcher. Verify reduces the text to digits and sends it with the
 * country id to the server. The session is updated only on a 200 response, after which a check
 * animation plays and the screen closes.
 */
package com.evvonia.nativeandroid.activities_settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.GsonBuilder
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.views.EvvoniaActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsPhoneActivity : EvvoniaActivity(), View.OnClickListener {

    /**
     * Request code that tells the hint picker's result apart from the country-change result in
     * onActivityResult.
     */
    private var RESOLVE_HINT = 100
    private lateinit var googleApiClient: GoogleApiClient
    /**
     * Set by requestHint so that init opens the picker at most once per instance.
     */
    private var requestShown: Boolean = false
    /**
     * Digits-only number set by verify and read later by the network callback, so it must be
     * assigned before updatePhoneNumberApi runs.
     */
    private lateinit var phoneNumber: String
    /**
     * Starts as the session's preferred country and is replaced by the country picker's result; it
     * is written back to the session only after a successful update.
     */
    private lateinit var currentCountryDbo: CountryDBO
    internal var greyLight: Int = 0
    /**
     * A formatting watcher fixes its country when it is built, so a new one replaces this one
     * whenever the country changes.
     */
    private lateinit var customPhoneNumberTextWatcher: CustomPhoneNumberTextWatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_phone)
    }

    /**
     * Setup runs here rather than in onCreate, after the content view exists, so every
     * findViewById call below finds its view.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(Auth.CREDENTIALS_API)
            .build()
        greyLight = ContextCompat.getColor(applicationContext, R.color.Gray_10)
        currentCountryDbo = appInstance!!.session!!.preferredPhoneCountryDbo
        findViewById<ImageView>(R.id.icon_imageView).setImageResource(currentCountryDbo.getImageID(this))
        findViewById<TextView>(R.id.countryCode_textView).text = currentCountryDbo.phoneCallingCode
        findViewById<ImageView>(R.id.phoneErase_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.verify_button).setOnClickListener(this)
        findViewById<ImageButton>(R.id.close_imageButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flag_layout).setOnClickListener(this)

        //Set Custom Phone Format TextWatcher
        val countryCode = currentCountryDbo.isoCountryCode
        // The watcher is created here but attached only after the initial setText, so the saved
        // number is formatted explicitly below instead of by the watcher.
        customPhoneNumberTextWatcher = CustomPhoneNumberTextWatcher(countryCode)

        findViewById<EditText>(R.id.phone_editText).setOnFocusChangeListener { _, hasFocus ->
            findViewById<RelativeLayout>(R.id.phone_layout).isActivated = hasFocus
        }

        val phone = appInstance!!.session!!.phoneNumber
        findViewById<EditText>(R.id.phone_editText).setText(
            if (phone.length > 5) {
                PhoneNumberUtils.formatNumber(phone, currentCountryDbo.isoCountryCode)
            } else {
                phone
            }
        )


        //Enter key submits the number
        findViewById<EditText>(R.id.phone_editText).setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                // The button's clickable flag is false while a request is in flight, which stops
                // enter from sending a second update.
                if (findViewById<Button>(R.id.verify_button).isClickable) verify(v)
                return@OnKeyListener true
            }
            false
        })

        findViewById<EditText>(R.id.phone_editText).addTextChangedListener(customPhoneNumberTextWatcher)

        // The picker appears only when no number was saved, so an existing number is never
        // overwritten by a prompt.
        if (!requestShown && findViewById<EditText>(R.id.phone_editText).text.isEmpty()) {
            requestHint()
        }

        // The watcher has not fired for the initial text, so the button state is set explicitly
        // here and the cursor is moved to the end.
        findViewById<EditText>(R.id.phone_editText).setSelection(findViewById<EditText>(R.id.phone_editText).text.length)
        enableButton(findViewById<EditText>(R.id.phone_editText).text)
    }

    /**
     * The flag is set before launching, so a launch that throws is not retried.
     */
    private fun requestHint() {
        requestShown = true
        val hintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest)
        try {
            // The picked number comes back through onActivityResult with RESOLVE_HINT; a send
            // failure is only printed and the field stays empty.
            startIntentSenderForResult(intent.intentSender, RESOLVE_HINT, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }

    }

    /**
     * Hides the keyboard, then validates the number and either submits it or shows a validation
     * snackbar.
     */
    private fun verify(v: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
        phoneNumber = findViewById<EditText>(R.id.phone_editText).text.toString()
        // Every non-digit is removed, so "(555) 123-4567" becomes "5551234567", which has 10
        // digits and passes, while "123-456" becomes six digits and is rejected.
        phoneNumber = phoneNumber.replace("[^\\d]".toRegex(), "")
        if (phoneNumber.length > 6) {
            updatePhoneNumberApi()
        } else {
            GlobalUI.customEvvoniaSnackBar(
                this, GlobalUI.COLOR_RED,
                findViewById<RelativeLayout>(R.id.layout),
                getString(R.string.HC_PHONE_VALIDATION), null, true
            )
            findViewById<EditText>(R.id.phone_editText).setSelection(phoneNumber.length)
        }
    }

    /**
     * The chosen country arrives as JSON under "COUNTRY"; the digits already typed are kept and
     * reformatted for the new country.
     */
    private fun updateDataFromResult(data: Intent) {
        val gson = GsonBuilder().serializeNulls().create()
        currentCountryDbo = gson.fromJson(data.getStringExtra("COUNTRY"), CountryDBO::class.java)
        var phoneNumber =
            findViewById<EditText>(R.id.phone_editText).text.toString().replace("[^\\d]".toRegex(), "")
        val countryCode = currentCountryDbo.isoCountryCode!!
        //Remove CUstom Formatter
        findViewById<EditText>(R.id.phone_editText).removeTextChangedListener(customPhoneNumberTextWatcher)
        //Create New Instance of custom formatter for the selected country
        customPhoneNumberTextWatcher = CustomPhoneNumberTextWatcher(countryCode)
        findViewById<EditText>(R.id.phone_editText).setText(PhoneNumberUtils.formatNumber(phoneNumber, countryCode))
        findViewById<EditText>(R.id.phone_editText).addTextChangedListener(customPhoneNumberTextWatcher)
        findViewById<EditText>(R.id.phone_editText).setSelection(findViewById<EditText>(R.id.phone_editText).text.length)
        findViewById<ImageView>(R.id.icon_imageView).setImageResource(currentCountryDbo.getImageID(this))
        findViewById<TextView>(R.id.countryCode_textView).text = currentCountryDbo.phoneCallingCode
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RESOLVE_HINT && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the intent is assumed to be present; the credential's id holds the
            // picked number.
            val credential = data!!.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            var phone = credential?.id

            //Strip the calling code of the current country from the picked number
            val needToRemoveCountryCode = phone?.contains(currentCountryDbo.phoneCallingCode!!) ?: false
            if (needToRemoveCountryCode) {
                phone = phone?.replace(currentCountryDbo.phoneCallingCode!!, "")
            }
            findViewById<EditText>(R.id.phone_editText).setText(phone)
            findViewById<EditText>(R.id.phone_editText).setSelection(findViewById<EditText>(R.id.phone_editText).text.length)
        } else if (requestCode == IntentKeys.PHONE_COUNTRY_CHANGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            updateDataFromResult(data!!)
        } else {
            // Any other result is handed to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Sends the update only when a network connection is reported; otherwise it shows a connection
     * snackbar and leaves the UI as it was.
     */
    private fun updatePhoneNumberApi() {

        if (NetworkStatus.isConnected(applicationContext)) {
            val body = HashMap<String, String>()
            body["phone"] = phoneNumber
            body["user_country_id"] = currentCountryDbo.id.toString()

            // While the request runs, the button is made unclickable and its text is swapped for a
            // spinner. Both success and onApiResponseFail restore clickability.
            findViewById<Button>(R.id.verify_button).isClickable = false
            findViewById<Button>(R.id.verify_button).text = ""
            findViewById<ImageView>(R.id.check_imageView).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.PUT_USER)
                .create(RetrofitInterfaces::class.java).updateUserProfile(
                appInstance!!.session!!.token,
                appInstance!!.session!!.userId, body)
                .enqueue(object : Callback<Void> {
                    override fun onFailure(call: Call<Void>?, t: Throwable?) {
                        // A failure without a message is logged as "999".
                        LOGGER.fabricFailedApi("PUT_USER_PHONE", t?.message ?: "999",
                            appInstance!!.session!!.userId)
                        onApiResponseFail()
                    }

                    override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, goes to the failure path.
                        if (response!!.isSuccessful && response.code() == 200) {
                            findViewById<Button>(R.id.verify_button).isClickable = true
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                            findViewById<ImageView>(R.id.check_imageView).visibility = View.VISIBLE
                            // The session changes only after the server accepts the number, so a
                            // failed request leaves the stored number and country untouched.
                            appInstance!!.session!!.phoneNumber = phoneNumber
                            appInstance!!.session!!.preferredPhoneCountryDbo = currentCountryDbo

                            // The check icon's drawable is cast to an animated vector. When its
                            // animation finishes, the device vibrates, a success toast is shown
                            // and the screen closes.
                            val avd = findViewById<ImageView>(R.id.check_imageView).drawable as AnimatedVectorDrawable
                            avd.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                                override fun onAnimationEnd(drawable: Drawable) {
                                    super.onAnimationEnd(drawable)
                                    GlobalUI.defaultVibrate(this@SettingsPhoneActivity)
                                    GlobalUI.globalCustomToast(
                                        applicationContext,
                                        getString(R.string.HC_SUCCESS_UPDATED_ACCOUNT),
                                        Toast.LENGTH_SHORT, R.drawable.ic_check_circle
                                    )
                                    onBackPressed()
                                }
                            })
                            avd.start()

                        } else {
                            LOGGER.fabricFailedApi("PUT_USER_PHONE", response.code().toString(), appInstance!!.session!!.userId)
                            onApiResponseFail()
                        }
                    }

                })
        } else {
            GlobalUI.customEvvoniaSnackBar(
                this, GlobalUI.COLOR_RED,
                findViewById<RelativeLayout>(R.id.layout),
                getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true
            )
        }
    }

    /**
     * Restores the button's clickability and its label, hides the spinner and reports a generic
     * error. The check icon stays hidden.
     */
    fun onApiResponseFail() {
        findViewById<Button>(R.id.verify_button).isClickable = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        GlobalUI.customEvvoniaSnackBar(
            this, GlobalUI.COLOR_RED,
            findViewById<RelativeLayout>(R.id.layout),
            getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true
        )
        findViewById<Button>(R.id.verify_button).text = getString(R.string.HC_UPDATE)
    }

    /**
     * An empty field disables the button, greys its text and hides the erase icon; any text
     * reverses all three. The editable is assumed to be non-null.
     */
    private fun enableButton(editable: Editable?) {
        if (editable!!.isEmpty()) {
            findViewById<Button>(R.id.verify_button).isEnabled = false
            findViewById<Button>(R.id.verify_button).setTextColor(greyLight)
            findViewById<ImageView>(R.id.phoneErase_imageView).visibility = View.INVISIBLE
        } else {
            findViewById<Button>(R.id.verify_button).isEnabled = true
            findViewById<Button>(R.id.verify_button).setTextColor(Color.WHITE)
            findViewById<ImageView>(R.id.phoneErase_imageView).visibility = View.VISIBLE
        }
    }

    /**
     * Declared inner so it can call enableButton, which runs on every edit before the parent
     * formats the text.
     */
    inner class CustomPhoneNumberTextWatcher(countryCode: String?) : PhoneNumberFormattingTextWatcher(countryCode) {
        override fun afterTextChanged(editable: Editable?) {
            enableButton(editable)
            super.afterTextChanged(editable)
        }
    }

    /**
     * Every handled click vibrates first, then dispatches by view id.
     */
    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(this)
        when (v.id) {
            R.id.verify_button -> verify(v)
            // Clearing the text fires the watcher, which disables the button and hides this icon.
            R.id.phoneErase_imageView -> findViewById<EditText>(R.id.phone_editText).setText("")
            R.id.close_imageButton -> onBackPressed()
            R.id.flag_layout -> {
                // Sends the current country's id as SELECTED. The chosen country returns through
                // onActivityResult to updateDataFromResult.
                val intent = Intent(Intent(this, DefaultListActivity::class.java).putExtra("INTENT_CASE", "COUNTRY")
                    .putExtra("SELECTED", currentCountryDbo.id))
                startActivityForResult(intent, IntentKeys.PHONE_COUNTRY_CHANGE_REQUEST_CODE)
            }
        }
    }
}
