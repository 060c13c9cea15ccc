/*
 * Drives the login screen: the typed ID and password go through authenticate() into
 * LoginViewModel, and its LOGIN_STATE LiveData comes back through handleLoginState() to swap the
 * button, progress and check views and, on success, to launch the next screens. Fingerprint login
 * runs alongside it: the isBioMetricAllowed and BIOMETRIC_STATE observers prepare the prompt,
 * showFingerPrintModal() shows a dialog built on modalView, startBiometricAuthentication() starts
 * or cancels the sensor with a CancellationSignal kept in the view model, and
 * SimpleFingerPrintCallBack passes a match to authenticate(true). The listening flags live in the
 * view model, so onResume and onPause can restart or stop listening. Logo taps and long presses
 * open dev options and two animations.
 */
package com.evvonia.nativeandroid

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evvonia.nativeandroid.activities_device_setup.DeviceRegistrationActivity
import com.evvonia.nativeandroid.activities_on_boarding.OnBoardingActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.misc_activities.GoOnDutySetupActivity
import com.evvonia.nativeandroid.misc_activities.InfoActivity
import com.evvonia.nativeandroid.misc_activities.ManagedDevicePopUpActivity
import com.evvonia.nativeandroid.misc_fragments.DevOptionsFragment
import com.evvonia.nativeandroid.models.AndroidVersion
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.EvvoniaErrorCodes
import com.evvonia.nativeandroid.utils.FingerPrintReadyState
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.view_models.LoginViewModel
import com.evvonia.nativeandroid.views.EasterEgg
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Locale

/**
 * The activity is the click listener for every button wired in init(), and onClick routes on view
 * id. As a DialogInterface.OnDismissListener, its onDismiss re-syncs the dev-mode indicators
 * whenever a dialog reports its dismissal to it.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Assigned in init() by casting the application, so the app's Application class must be
     * AppInstance. Its session field tells onResume and handleLoginState whether a login has
     * completed.
     */
    internal lateinit var appInstance: AppInstance
    private lateinit var viewModel: LoginViewModel

    /**
     * Inflated once in init() and reused by the fingerprint dialog and by every callback that
     * rewrites its title and result text. It stays null only before init() runs.
     */
    private var modalView: View? = null
    /**
     * Created at the end of init() and passed with !! to the fingerprint manager, so listening
     * must not start before init() finishes.
     */
    private var fingerPrintCallBack: SimpleFingerPrintCallBack? = null
    /**
     * Built lazily by showFingerPrintModal() and then reused. It is dismissed when a login starts
     * loading, when a login fails, and when authenticate() finds no network.
     */
    private var fingerprintAlert: AlertDialog? = null

    /**
     * Non-null exactly while an EasterEgg view is attached to login_layout; a long press on the
     * logo detaches it and sets this back to null.
     */
    private var chichi: EasterEgg? = null
    /**
     * Counts logo taps. It is reset to 0 only by the long press that removes the EasterEgg view,
     * so taps keep adding up across different IDs.
     */
    private var easterEggCount = 0

    /**
     * The last dino AnimatorSet, together with dinoStarted, keeps startDino() from overlapping
     * runs. dinoStarted is true from the start of a run until the final b7 animator ends.
     */
    private var dinoSet: AnimatorSet? = null
    private var dinoStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The layout has to be inflated before init(), because init() reaches the views through
        // the synthetic activity_login accessors.
        setContentView(R.layout.activity_login)
        init()
    }

    override fun onResume() {

        super.onResume()

        // re-engage the biometric listener if it was listening before
        if (viewModel.isBioListening) {
            // This only restarts the sensor if BIOMETRIC_STATE is still READY; in any other state
            // the call cancels the stored signal instead.
            startBiometricAuthentication(true)
        }

        // clear the session object when user lands on this page again..
        if (appInstance.session != null) {
            // Coming back here after a completed login leaves the session set. Clearing it and
            // posting STATE_DEFAULT runs the DEFAULT branch of handleLoginState, which re-enables
            // the buttons, refills the ID and hides the progress and check views.
            appInstance.clearSession()
            viewModel.LOGIN_STATE.value = LoadingState.STATE_DEFAULT
        }

        // for updates with priority level 2, this will always pop - even when dismissing the modal
        if (viewModel.updateAvailable) {
            // Assumes androidVersion is non-null whenever updateAvailable is true. Because this
            // check is in onResume, the critical dialog shows on every resume, while the
            // important-update dialog in init() shows once per activity creation.
            if (viewModel.androidVersion!!.priority_level == AndroidVersion.PRIORITY_CRITICAL) {
                GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_CRITICAL_UPDATE).show()
            }
        }

    }

    /**
     * Cancelling before super.onPause() means no sensor session outlives the visible screen.
     * viewModel.isBioListening is left untouched, so onResume can restart listening.
     */
    override fun onPause() {

        // aggressively stop any biometric listening on onPause
        this.startBiometricAuthentication(false)

        super.onPause()
    }

    /**
     * The order matters. viewModel is bound before the text watchers are attached and before the
     * final setText(myPrefs.lastUser), because that setText fires onTextChanged, which calls
     * handleTextFieldsState(), which reads viewModel.LOGIN_STATE.
     */
    fun init() {

        this.setDevModeView()

        appInstance = this.application as AppInstance

        // define our fingerprint modal
        // fingerprint animation only, the check animation stays hidden
        modalView ?: View.inflate(this, R.layout.component_fingerprint_confirmation_layout, null).apply {

            // if this modal is being created for the first time, deactivate the check animation.
            var lottie: LottieAnimationView = this.findViewById(R.id.fingerprint_check_animation)
            // Because of the ?:, the inflate-and-configure block runs only while modalView is
            // null, and .also stores the new view. On a fresh view, the check animation is hidden
            // and the fingerprint animation plays at double speed.
            lottie.setVisibility(View.GONE)

            // animate lottie..
            lottie = this.findViewById(R.id.fingerprint_animation)
            lottie.setSpeed(2f)
            lottie.playAnimation()
            lottie.setVisibility(View.VISIBLE)

        }.also {
            modalView = it
        }

        // bind to views model
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

        // listeners
        viewModel.apply {

            // The observers use the activity as lifecycle owner, so LiveData hands them the
            // current value once the activity is started. After a rotation, handleLoginState
            // therefore replays whatever state the retained view model holds.
            LOGIN_STATE.observe(this@LoginActivity, {
                handleLoginState(it)
            })

            // onRequestPermissionsResult writes this LiveData again, so the permission result
            // comes back through handleFingerPrintPermission().
            isBioMetricAllowed.observe(this@LoginActivity, {
                handleFingerPrintPermission(it)
            })

            BIOMETRIC_STATE.observe(this@LoginActivity, {
                handleBioMetricState(it)
            })
        }

        // listeners
        this.login_button.setOnClickListener(this)
        // Every one of these views goes to onClick(view), which dispatches on view.id.
        this.userHelp_textView.setOnClickListener(this)
        this.passHelp_textView.setOnClickListener(this)
        this.userErase_imageView.setOnClickListener(this)
        this.passErase_imageView.setOnClickListener(this)
        this.fingerprint_imageView.setOnClickListener(this)
        this.logo_imageView.setOnClickListener(this)

        // Both watchers call handleTextFieldsState() on every change, including programmatic
        // setText and clear(). That is why the erase buttons in onClick need no extra visibility
        // code.
        this.evvoniaId_editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs for this field's changes; the password watcher below does the same.
                handleTextFieldsState()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        this.password_editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                handleTextFieldsState()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Submits on Enter only on ACTION_UP, so one key press sends one request, and not while a
        // login is already loading. LOGIN_STATE must already hold a value because of the !!.
        // Returning true consumes the key event.
        this.password_editText.setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && this.viewModel.LOGIN_STATE.value!! != LoadingState.STATE_LOADING) {

                // potentially this will intercept the virtual keyboard submit button.
                this.authenticate(false)
                true
            } else

            false
        }

        // Check if we arrived here via inactivity logout
        if (intent.getBooleanExtra("SESSION", false)) {
            // The SESSION extra is read only here, to show the yellow inactivity notice over
            // login_layout.
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_YELLOW, this.login_layout, this.getString(R.string.HC_LOGGED_OUT_INACTIVITY), null, true)
        }

        // check priority
        // show an Alert Dialog with priority specific messages and settings
        if (viewModel.updateAvailable) {
            // Same !! precondition as in onResume. Only the important priority is checked here;
            // the critical priority is handled in onResume.
            if (viewModel.androidVersion!!.priority_level == AndroidVersion.PRIORITY_IMPORTANT) {
                GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_IMPORTANT_UPDATE).show()
            }
        }

        // Firebase dev mode handler..
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // If the EasterEgg view is attached, a long press removes it and resets the tap counter.
        // Otherwise it opens DevOptionsFragment when the two fields, each passed through
        // DataHandler.convertToHexEncrypted, equal the remote-config strings config_uDev and
        // config_pDev, or when myPrefs.devEnabled is already set. Returning true consumes the long
        // press, so onClick does not also count it as a logo tap.
        this.logo_imageView.setOnLongClickListener(View.OnLongClickListener {

            if (this.chichi != null) {

                // reset
                this.easterEggCount = 0

                // easter egg was engaged. To eject it, remove it from layout..
                this.login_layout.removeView(this.chichi)
                this.chichi = null

            }

            // check for dev credentials match
            else if ((DataHandler.convertToHexEncrypted(this.evvoniaId_editText.text.toString()) == remoteConfig.getString("config_uDev") && DataHandler.convertToHexEncrypted(this.password_editText.text.toString()) == remoteConfig.getString("config_pDev")) || myPrefs.devEnabled) {

                // sense the change
                GlobalUI.longVibrate(this)
                DevOptionsFragment.newInstance().show(supportFragmentManager, "dev_mode")
                LOGGER.fabricSetSpecialEvent("DevMode", myPrefs.lastUser)
            }
            // Consumes the long press even when neither branch applied.
            true
        })

        // define fingerprint callback
        this.fingerPrintCallBack = SimpleFingerPrintCallBack()

        // Prefill Evvonia ID if there is any record..
        this.evvoniaId_editText.setText(myPrefs.lastUser)
    }

    /**
     * Renders one of four LoadingState values. The ERROR branch shows its message and then sets
     * STATE_DEFAULT itself, so every failure ends back in the DEFAULT branch. Any other value
     * changes nothing.
     */
    private fun handleLoginState(state: Int) {

        if (state == LoadingState.STATE_DEFAULT) {

            // let the buttons be clickable
            handleTextFieldsState()
            // DEFAULT restores the editable screen. The button's enabled state comes from the
            // field contents, and the button is made clickable again.
            this.setButtonsIsClickable(true)

            // this only happens when coming from InfoActivity else the view would be bound by the blank value
            // we're monitoring
            if (this.evvoniaId_editText.text.isBlank()) {

                // get remembered value
                this.evvoniaId_editText.setText(myPrefs.lastUser)
            }

            // clear password field if permitted by UX
            if (viewModel.clearPassword) {

                // viewModel.clearPassword decides whether a returning user must retype the
                // password.
                this.password_editText.text.clear()
            }

            // focus the first empty field
            if (this.evvoniaId_editText.text.length == 0) {
                // If the ID is empty, focus goes to it; otherwise focus goes to the password
                // field.
                this.evvoniaId_editText.requestFocus()
            } else {
                this.password_editText.requestFocus()
            }

            login_button.text = getString(R.string.HC_LOG_IN)
            progressBar.cancelAnimation()
            progressBar.visibility = View.INVISIBLE
            check_imageView.visibility = View.INVISIBLE

        } else if (state == LoadingState.STATE_SUCCESS) {

            // If no session is present, nothing in this branch runs, and the progress view stays
            // as the LOADING branch left it.
            this.appInstance.session?.let { session ->

                // collect the activities to launch once the check animation is done
                val list = mutableListOf<Intent>()

                // if the device is registered
                if (viewModel.isDeviceRegistered) {

                    // pass along the shortcut the app was launched from
                    val intent = Intent(this, LandingPageActivity::class.java).apply {
                        // NEW_TASK with CLEAR_TASK on the first intent clears the task, this
                        // activity included. startActivities stacks the list in order, so the last
                        // intent ends up on top. For example, a registered device with on-boarding
                        // requested, loginCount 2 and preference ASK gives four intents:
                        // GoOnDutySetup shows first, and Back walks through the managed-device
                        // pop-up and on-boarding to the landing page.
                        this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        this.putExtra("SHORTCUT_INTENT", this@LoginActivity.intent.getIntExtra("SHORTCUT_INTENT", 0))
                    }
                    // The landing page goes into the list only when the device is registered;
                    // otherwise registration is the single entry.
                    list.add(intent)

                    // show on-boarding if the session or the dev options ask for it
                    if (session.showOnBoarding || myPrefs.devShowOnBoarding) {

                        // myPrefs.devShowOnBoarding forces on-boarding even when the session does
                        // not ask for it.
                        list.add(Intent(this, OnBoardingActivity::class.java))
                    }

                    // show the managed device pop-up on the second login
                    if (myPrefs.loginCount == 2) {

                        // add it to list
                        list.add(Intent(this, ManagedDevicePopUpActivity::class.java))
                    }

                    // is the user on duty based on session on duty preference
                    if (session.onDutyPreference == EvvoniaApiTags.ON_DUTY_PREF_UNSET || session.onDutyPreference == EvvoniaApiTags.ON_DUTY_PREF_ASK) {

                        // add it to list
                        list.add(Intent(this, GoOnDutySetupActivity::class.java).putExtra("ACTIVITY_CALLER", "LOGIN"))
                    }
                } else {

                    // device is not registered - go to registration page
                    list.add(Intent(this, DeviceRegistrationActivity::class.java))
                }

                // continue with animation..
                val drawable: Drawable? = check_imageView.drawable
                // check_imageView's drawable must be an AnimatedVectorDrawable, or this cast
                // throws.
                val checkAnimation = drawable as AnimatedVectorDrawable
                checkAnimation.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)

                        // launch the collected activities once the check is shown
                        checkAnimation.unregisterAnimationCallback(this)
                        this@LoginActivity.startActivities(list.toTypedArray())
                    }
                })

                // The progress view is hidden before the check is shown and started, so the two
                // views do not overlap.
                this.progressBar.cancelAnimation()
                this.progressBar.visibility = View.INVISIBLE
                this.check_imageView.visibility = View.VISIBLE
                checkAnimation.start()
            }
        } else if (state == LoadingState.STATE_ERROR) {

            // dismiss fingerprint if showing..
            this.fingerprintAlert?.dismiss()

            // check responseCode
            if (this.viewModel.responseCode != 429) {

                // set focus to password...
                this.password_editText.requestFocus()

                // craft and display snack bar..
                val msg = when (this.viewModel.responseCode) {

                    // invalid case
                    401 -> if (!this.viewModel.loginMethodIsBio) R.string.HC_OOPS_INVALID_LOGIN_CREDENTIALS else R.string.HC_FINGERPRINT_LOGIN_USING_QUOREID_PASSWORD

                    // server problem
                    in 500..511 -> R.string.HC_OOPS_ISSUE_CONNECTING

                    // LOGIN_PROPERTY is an app-side code sharing the responseCode field with HTTP
                    // statuses, so it must not fall inside 401 or 500..511, or an earlier branch
                    // would take it.
                    EvvoniaErrorCodes.LOGIN_PROPERTY -> R.string.HC_OOPS_SOMETHING_WRONG_CONTACT_SUPPORT

                    // generic
                    else -> R.string.HC_OOPS_SOMETHING_WENT_WRONG

                }.let {

                    this.getString(it)
                }

                // After the message or the InfoActivity launch, the state is reset to DEFAULT,
                // which re-renders the fields and re-enables the buttons.
                GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, this.login_layout, msg, null, true)

            } else {

                // 429 detected - prompt user with the info page
                this.startActivity(Intent(this, InfoActivity::class.java).putExtra("INTENT_CASE", "INFO_ACCOUNT"))
                this.overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)

            }

            // return to default state properly
            this.viewModel.LOGIN_STATE.value = LoadingState.STATE_DEFAULT

        } else if (state == LoadingState.STATE_LOADING) {

            // dismiss fingerprint if showing..
            this.fingerprintAlert?.dismiss()

            // LOADING blocks taps with isClickable while keeping the button enabled. Its text is
            // cleared so the progress animation shows in its place, and handleTextFieldsState()
            // leaves the button alone while this state lasts.
            this.setButtonsIsClickable(false)
            this.progressBar.playAnimation()
            this.login_button.text = ""
            this.login_button.isEnabled = true
            this.check_imageView.visibility = View.INVISIBLE
            this.progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Covers the login, help, erase and fingerprint views. The logo and the two text fields stay
     * interactive in every state.
     */
    private fun setButtonsIsClickable(isClickable: Boolean) {

        this.login_button.isClickable = isClickable
        this.userHelp_textView.isClickable = isClickable
        this.passHelp_textView.isClickable = isClickable
        this.userErase_imageView.isClickable = isClickable
        this.passErase_imageView.isClickable = isClickable
        this.fingerprint_imageView.isClickable = isClickable
    }

    /**
     * isNotBlank treats whitespace as empty. An ID of two spaces keeps the help text visible,
     * hides the erase icon and leaves the button disabled with gray text. With both fields filled
     * the button is enabled and turns white, except during LOADING, when the button is not
     * touched.
     */
    private fun handleTextFieldsState() {

        val strID = this.evvoniaId_editText.text.toString()
        val strPass = this.password_editText.text.toString()

        if (strID.isNotBlank()) {
            this.userHelp_textView.visibility = View.INVISIBLE
            this.userErase_imageView.visibility = View.VISIBLE
        } else {
            this.userHelp_textView.visibility = View.VISIBLE
            this.userErase_imageView.visibility = View.INVISIBLE
        }

        if (strPass.isNotBlank()) {
            this.passHelp_textView.visibility = View.INVISIBLE
            this.passErase_imageView.visibility = View.VISIBLE
        } else {
            this.passHelp_textView.visibility = View.VISIBLE
            this.passErase_imageView.visibility = View.INVISIBLE
        }

        val loginState = this.viewModel.LOGIN_STATE.value
        if (loginState != LoadingState.STATE_LOADING) {

            if (strID.isNotBlank() && strPass.isNotBlank()) {

                this.login_button.isEnabled = true
                this.login_button.setTextColor(Color.WHITE)
            } else {
                this.login_button.isEnabled = false
                this.login_button.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.Gray_10))
            }
        }
    }

    /**
     * When permission is granted, the view model sets up the bio prompt. When Android says a
     * rationale is due, a snackbar explains. Otherwise the permission is requested, and the answer
     * returns through onRequestPermissionsResult.
     */
    private fun handleFingerPrintPermission(isAllowed: Boolean) {

        if (isAllowed) {

            this.viewModel.setUpBioPrompt()

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.USE_FINGERPRINT)) {

            // explain with a snack bar
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, this.login_layout, this.getString(R.string.HC_ACCESS_REQUIRED_FEATURE), GlobalUI.FINGERPRINT, true)

        } else {

            // no explanations are needed.. run permissions..
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.USE_FINGERPRINT), IntentKeys.FINGERPRINT_REQUEST_CODE)
        }

    }

    /**
     * READY and AVAILABLE both show the fingerprint icon on a personal device. Only READY lets
     * startBiometricAuthentication() actually listen, so in AVAILABLE an auto-shown modal opens
     * without the sensor running.
     */
    private fun handleBioMetricState(state: Int) {

        if (state == FingerPrintReadyState.STATE_READY || state == FingerPrintReadyState.STATE_AVAILABLE) {

            if (myPrefs.deviceIsPersonal) {

                LottieCompositionFactory.fromAsset(this, "fingerPrint.json").addListener { composition ->

                    val lottie = this.fingerprint_imageView

                    lottie.setComposition(composition)
                    lottie.setSpeed(2f)
                    // Plays only the first 60% of the composition, at double speed.
                    lottie.setMinAndMaxProgress(0.0f, 0.6f)
                    lottie.playAnimation()
                    lottie.setVisibility(View.VISIBLE)
                }

                // The lowercase form is compared with myPrefs.fingerprintUsername. For example, a
                // typed "ABC" matches a stored "abc", but a typed "abc " does not.
                val realEmail = this.evvoniaId_editText.text.toString().lowercase(Locale.getDefault())

                // only prompt for the fingerprint user and when not coming from a logout
                if (realEmail == myPrefs.fingerprintUsername && !this.intent.getBooleanExtra("LOGOUT", false)) {

                    // hold the bio prompt back while an update is available
                    if (!this.viewModel.updateAvailable) {

                        // Handler() binds to the calling thread's looper, here the main thread,
                        // and the modal opens 200 ms later.
                        Handler().postDelayed({
                            showFingerPrintModal()
                        }, 200)
                    }
                }

            }

        }

    }

    /**
     * The dialog is built once and reused. Being non-cancelable, it closes only through its Cancel
     * button or a programmatic dismiss. Cancel sets isBioSelfCanceled so the error reported after
     * the sensor is cancelled leaves the modal text unchanged, then stops listening.
     */
    private fun showFingerPrintModal() {

        // create bio metric alert
        if (this.fingerprintAlert == null) {

            AlertDialog.Builder(this, R.style.AppTheme_DialogStyle).apply {

                this.setView(modalView!!)
                this.setCancelable(false)
                this.setNegativeButton(R.string.HC_CANCEL) { _, _ ->

                    GlobalUI.defaultVibrate(this@LoginActivity)
                    viewModel.isBioSelfCanceled = true
                    startBiometricAuthentication(false)
                    viewModel.isBioListening = false
                }

            }.create().also {
                fingerprintAlert = it
            }
        }

        // The dialog is shown before listening starts, so sensor callbacks write into a visible
        // modalView.
        fingerprintAlert!!.show()

        this.startBiometricAuthentication(true)
    }

    /**
     * Every call first resets the modal's title and hint, whether it starts or stops listening. It
     * listens only when start is true and BIOMETRIC_STATE is READY; otherwise it cancels the
     * signal stored in the view model, which does nothing if the signal is null.
     */
    private fun startBiometricAuthentication(start: Boolean) {

        this.modalView?.apply {

            // assign the default description..
            this.findViewById<TextView>(R.id.fingerprint_title).text = this@LoginActivity.getString(R.string.HC_FINGERPRINT_LOGIN)
            this.findViewById<TextView>(R.id.result_display).text = this@LoginActivity.getString(R.string.HC_TOUCH_SENSOR)
        }

        if (start && this.viewModel.BIOMETRIC_STATE.value == FingerPrintReadyState.STATE_READY) {

            this.viewModel.apply {

                // a fresh signal for each listening session
                cancellationSignal = CancellationSignal()

                // record that this instance is currently listening
                isBioListening = true

                try {

                    // Requires the view model's fingerprintManager and cipher to be non-null
                    // whenever the state is READY. The flags are 0 and the handler is null.
                    fingerprintManager!!.authenticate(FingerprintManagerCompat.CryptoObject(cipher!!), 0, cancellationSignal, this@LoginActivity.fingerPrintCallBack!!, null)

                } catch (e: SecurityException) {
                    // A SecurityException, which authenticate throws when the fingerprint
                    // permission is missing, is only printed; isBioListening has already been set
                    // to true.
                    e.printStackTrace()
                }

            }

        } else {

            // stop the bio prompt
            this.viewModel.cancellationSignal?.cancel()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {

            IntentKeys.FINGERPRINT_REQUEST_CODE -> {

                // Checks the actual permission state instead of reading grantResults, then
                // publishes it so the isBioMetricAllowed observer reacts.
                val fingerprintPermission = ActivityCompat.checkSelfPermission(this@LoginActivity.application, Manifest.permission.USE_FINGERPRINT)

                this.viewModel.isBioMetricAllowed.value = fingerprintPermission == PackageManager.PERMISSION_GRANTED

            }
        }
    }

    override fun onClick(view: View) {

        // haptic feedback on tap
        GlobalUI.defaultVibrate(this)

        when (view.id) {

            R.id.login_button -> {

                // authenticate user..
                authenticate(false)
            }

            R.id.fingerprint_imageView -> {

                var handled = false

                // Both LiveData values must already be set because of the !!. The modal needs
                // permission, READY state, the user's fingerprint preference and a non-blank ID.
                // If any of the first three is missing, the notice dialog is shown instead.
                if (this.viewModel.isBioMetricAllowed.value!! && this.viewModel.BIOMETRIC_STATE.value!! == FingerPrintReadyState.STATE_READY && myPrefs.fingerprintEnabled) {

                    handled = true

                    // show prompt
                    if (this.evvoniaId_editText.text.isNotBlank()) {
                        showFingerPrintModal()
                    } else {
                        // a Evvonia ID is required first
                        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, this.login_layout, this.getString(R.string.HC_FINGERPRINT_REQUIRED_QUOREID), null, true)
                    }

                }
                // A blank ID with fingerprint available counts as handled: it shows the snackbar,
                // not the notice.
                if (!handled) {
                    // fingerprint login isn't available, explain why
                    this.showFingerprintNotice()
                }


            }

            R.id.logo_imageView -> {

                // Each logo tap advances the counter in easterEgg().
                this.easterEgg()
            }

            R.id.userHelp_textView -> {

                // display InfoActivity
                this.startActivity(Intent(this, InfoActivity::class.java).putExtra("INTENT_CASE", "INFO_EVVONIA_ID"))

                // animate transition..
                this.overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
            }

            R.id.userErase_imageView -> {

                // erase user ID
                this.evvoniaId_editText.text.clear()

                // listeners will enable the button - default imageView visibility..
            }

            R.id.passHelp_textView -> {

                // open forgot password in the web view
                val intent = Intent(this, ExternalWebViewActivity::class.java).apply {

                    // pass in the url through the intent..
                    putExtra("EXT_URL", "${myPrefs.envEndPoint}/mobile/login.php?view=forgot-password")

                    // pass in the URL exit code
                    putExtra("EXT_EXIT_URL", "view=login-form")
                }

                // present user with Forgot password..
                this.startActivity(intent)

                // handle the transition animation..
                this.overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)

            }

            R.id.passErase_imageView -> {

                // erase password
                this.password_editText.text.clear()

                // listeners will enable the button - default imageView visibility..

            }
        }
    }

    /**
     * Re-reads the dev preferences after a dialog closes, so changes made in the dev options take
     * effect on this screen.
     */
    override fun onDismiss(dialog: DialogInterface) {

        this.setDevModeView()
    }

    /**
     * There are three displays. Dev mode off hides both dev views. Dev mode on with the mini
     * display shows the endpoint panel and its flag labels. Dev mode on without it shows only the
     * plain dev text. In every case the password is masked unless devShowPassword is set.
     */
    private fun setDevModeView() {

        // devs only
        if (myPrefs.devEnabled) {

            if (myPrefs.devShowMiniDisplay) {

                this.findViewById<LinearLayout>(R.id.devMode_view).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.devMode_textView).visibility = View.GONE

                this.findViewById<TextView>(R.id.qv2_textView).text = myPrefs.envEndPoint
                this.findViewById<TextView>(R.id.qv3_textView).text = myPrefs.apiEndPoint

                this.findViewById<TextView>(R.id.qv2_textView).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.qv3_textView).visibility = View.VISIBLE

                // The future, on-boarding and password labels appear only when their dev flags are
                // set.
                this.findViewById<TextView>(R.id.future_textView).visibility = if (myPrefs.devFutureEnabled) View.VISIBLE else View.GONE

                this.findViewById<TextView>(R.id.onboarding_textView).visibility = if (myPrefs.devShowOnBoarding) View.VISIBLE else View.GONE
                this.findViewById<TextView>(R.id.password_textView).visibility = if (myPrefs.devShowPassword) View.VISIBLE else View.GONE


            } else {

                // display the plain text view
                this.findViewById<TextView>(R.id.devMode_textView).visibility = View.VISIBLE

                // hide the tool view
                this.findViewById<LinearLayout>(R.id.devMode_view).visibility = View.GONE

            }

        } else {

            // hide the tool view
            this.findViewById<LinearLayout>(R.id.devMode_view).visibility = View.GONE

            // hide the plain text view
            this.findViewById<TextView>(R.id.devMode_textView).visibility = View.GONE

        }

        // mask the password unless the dev option shows it
        this.password_editText.transformationMethod = if (!myPrefs.devShowPassword) PasswordTransformationMethod() else null
    }

    // create easter egg..
    private fun easterEgg() {

        // The pre-increment counts this tap first, so nothing happens for taps 1 to 9. From the
        // 10th tap on, an ID of "chichi" (compared in lowercase) creates the EasterEgg view, and
        // each further tap adds one more. Any other ID falls through to the dino check.
        if (++this.easterEggCount >= 10) {

            if (this.evvoniaId_editText.text.toString().lowercase(Locale.getDefault()) == "chichi") {

                GlobalUI.longVibrate(this)

                // log the first time only
                if (this.easterEggCount == 10) {
                    // Logs at exactly 10. Because the count is reset by the long press, a later
                    // series of ten taps logs again.
                    LOGGER.fabricSetSpecialEvent("ChiChi_Login", myPrefs.lastUser)
                }

                if (this.chichi == null) {

                    // create the chi chi view..
                    this.chichi = EasterEgg(this, this.login_layout.height, this.login_layout.height)

                    this.login_layout.addView(this.chichi)

                } else {

                    // add a single ChiChi..
                    this.chichi!!.addChiChi()

                }

                // Returns so a chichi tap never also tries the dino run.
                return
            }

        }

        // try dino
        if (this.easterEggCount >= 10 && this.evvoniaId_editText.text.toString().lowercase(Locale.getDefault()) == "dino") {
            // Needs the same 10-tap threshold, so after ten taps every tap with "dino" typed tries
            // to start a run.
            this.startDino()
        }

    }

    /**
     * Hides the keyboard on every call, then starts a run only when none is flagged as started and
     * the previous AnimatorSet is absent or finished. The action lambda is invoked straight away,
     * and the animation is scheduled 200 ms later on the main looper.
     */
    private fun startDino() {

        // close key board
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(this.login_layout.windowToken, 0)

        // continue if we haven't already
        if (!this.dinoStarted && (this.dinoSet == null || !this.dinoSet!!.isRunning)) {

            val action = {

                if (this.findViewById<ImageView>(R.id.dino) == null) {

                    // Logs only when findViewById finds no view with the id dino.
                    LOGGER.fabricSetSpecialEvent("Dino_Login", myPrefs.lastUser)
                }

                this.dinoStarted = true
                GlobalUI.longVibrate(this)

                Handler().postDelayed({

                    // reset for next animation.
                    this.findViewById<ImageView>(R.id.dino)?.let {

                        // Puts the view back in its start pose: rotated 90°, shifted left by 130
                        // dp-units, at vertical offset 0.
                        it.rotation = 90f
                        it.translationX = GlobalUI.getPixelsFromDp(-130f)
                        it.translationY = 0f
                    }

                    // A new MediaPlayer is made per run, played at 0.2 volume and 0.9 speed, and
                    // released in its completion listener.
                    val soundPlayer = MediaPlayer.create(this, R.raw.rawr)

                    // with soundPlayer
                    soundPlayer.apply {

                        this.setVolume(0.2f, 0.2f)
                        this.playbackParams = this.playbackParams.setSpeed(0.9f)
                        this.setOnCompletionListener { it.release() }
                    }

                    // use these parameter for calculations..
                    val screenHeight = this.findViewById<RelativeLayout>(R.id.login_layout).height
                    val layoutWidth = this.findViewById<RelativeLayout>(R.id.login_layout).width

                    // If getPixelsFromDp returned its argument unchanged and login_layout were 800
                    // by 400, yGoal would be -(800 - 96) = -704, the top offset, and xCenterLine
                    // would be 400 - 70 = 330, the right-hand stop.
                    val yGoal = -(screenHeight - GlobalUI.getPixelsFromDp(56f + 40f))
                    val xCenterLine = layoutWidth - (GlobalUI.getPixelsFromDp(24f + 46f))

                    val offSetPx = GlobalUI.getPixelsFromDp(46f)
                    val basePx = GlobalUI.getPixelsFromDp(56f)


                    // phase 1: move dino up
                    val a0 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "translationX", GlobalUI.getPixelsFromDp(-130f), GlobalUI.getPixelsFromDp(-30f)).apply {
                        this.duration = 400
                        this.interpolator = AnticipateOvershootInterpolator()
                    }

                    // The sound starts in b0's onAnimationStart, so it is tied to the climb, not
                    // to the first slide.
                    val b0 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "translationY", 0f, yGoal).apply {
                        this.duration = 800
                        this.startDelay = 400
                        this.interpolator = AccelerateDecelerateInterpolator()

                        this.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {

                                soundPlayer.start()
                            }

                            override fun onAnimationEnd(animation: Animator) {
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                        })
                    }

                    // phase 2: rotate and run along the top
                    val a2 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "rotation", 90f, 180f).apply {
                        this.duration = 250
                    }

                    // Runs translationX from 0 to xCenterLine, starting from 0, not from the -30
                    // end value of a0.
                    val a3 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "translationX", 0f, xCenterLine).apply {
                        this.duration = 600
                        this.startDelay = 100
                        this.interpolator = AccelerateDecelerateInterpolator()
                    }

                    // phase 3: rotate and run down the right hand side
                    val a5 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "rotation", 180f, 270f).apply {
                        this.duration = 250
                    }

                    val b5 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "translationY", yGoal, offSetPx).apply {
                        this.duration = 900
                        this.startDelay = 100
                        this.interpolator = AccelerateDecelerateInterpolator()
                    }

                    // phase 4: rotate, step left and retreat
                    val a6 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "rotation", 270f, 360f).apply {
                        this.duration = 250
                    }

                    val a7 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "translationX", xCenterLine, xCenterLine - basePx).apply {
                        this.duration = 200
                        this.startDelay = 100
                        this.interpolator = AccelerateDecelerateInterpolator()
                    }

                    // Moves the view 100 dp-units further down than offSetPx. Its end callback
                    // clears dinoStarted, which lets the next tap start a new run.
                    val b7 = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.dino), "translationY", offSetPx, offSetPx + GlobalUI.getPixelsFromDp(100f)).apply {
                        this.duration = 400
                        this.startDelay = 400

                        this.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {

                                // allow the next run
                                this@LoginActivity.dinoStarted = false
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }

                        })
                    }


                    // play the animations
                    AnimatorSet().apply {

                        // The animators run one after another in this chain. Durations plus start
                        // delays add up to 400 + 1200 + 250 + 700 + 250 + 1000 + 250 + 300 + 800 =
                        // 5150 ms after the 200 ms post delay.
                        play(a0)

                        play(b0).after(a0)

                        play(a2).after(b0)
                        play(a3).after(a2)

                        play(a5).after(a3)
                        play(b5).after(a5)

                        play(a6).after(b5)
                        play(a7).after(a6)

                        play(b7).after(a7)

                        // The set is stored in dinoSet, so startDino() can check isRunning before
                        // allowing another run.
                        start()

                    }.also {

                        // record the animationSet
                        this.dinoSet = it

                    }

                }, 200)
            }

            action.invoke()
        }

    }

    /**
     * Builds a new cancelable dialog on every call, with nothing cached. Its OK text vibrates and
     * cancels it.
     */
    private fun showFingerprintNotice() {

        val context = this

        // inflate the view
        val dialogView = View.inflate(context, R.layout.component_fingerprint_module, null)

        // plug the view into our modal
        val builder = AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)

        // create the modal object
        val dialog = builder.create()

        // expose the modal
        dialog.show()

        // close the modal with the ok button
        dialogView.findViewById<TextView>(R.id.ok_textView).also {
            it.setOnClickListener {

                GlobalUI.defaultVibrate(this)

                dialog.cancel()
            }
        }

    }

    /**
     * Hides the keyboard, then sends the ID text, the password text, myPrefs.fingerprintToken and
     * the isFingerPrint flag to the view model, whatever the flag's value. Without a connection it
     * sends nothing and does not change LOGIN_STATE; it shows the offline snackbar and dismisses
     * the fingerprint modal.
     */
    private fun authenticate(isFingerPrint: Boolean) {

        // close key board
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(this.login_layout.windowToken, 0)

        // check internet
        if (NetworkStatus.isConnected(this.applicationContext)) {

            val strID = this.evvoniaId_editText.text.toString()
            val strPass = this.password_editText.text.toString()

            // continue with authentication
            this.viewModel.authenticateUser(strID, strPass, myPrefs.fingerprintToken, isFingerPrint)

        } else {

            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, this.login_layout, getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)

            // don't leave the user on the fingerprint dialog without network
            this.fingerprintAlert?.dismiss()
        }
    }

    /**
     * An inner class so the callbacks can reach the activity's modalView, viewModel and fields.
     * Each callback writes its result into the modal's title and result views.
     */
    inner class SimpleFingerPrintCallBack : FingerprintManagerCompat.AuthenticationCallback() {

        /**
         * A recognized finger stops listening first. The login goes ahead only if the typed ID,
         * lowercased, equals myPrefs.fingerprintUsername. Otherwise the modal stays open with the
         * unauthorized message and the sensor stopped, and Cancel remains the way out.
         */
        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {

            super.onAuthenticationSucceeded(result)

            this@LoginActivity.modalView?.apply {

                this.findViewById<TextView>(R.id.fingerprint_title).text = this@LoginActivity.getString(R.string.HC_SUCCESS_UPPERCASE)

                // stop listening
                this@LoginActivity.startBiometricAuthentication(false)
                this@LoginActivity.viewModel.isBioListening = false

                // decide if we should authenticate
                val realEmail = this@LoginActivity.evvoniaId_editText.text.toString().lowercase(Locale.getDefault())

                if (realEmail == myPrefs.fingerprintUsername) {

                    // proceed..
                    this@LoginActivity.authenticate(true)

                } else {

                    // prompt user.. this is not the fingerprint account..
                    GlobalUI.defaultVibrate(this@LoginActivity)
                    this.findViewById<TextView>(R.id.result_display).text = this@LoginActivity.getString(R.string.HC_FINGERPRINT_UNAUTHORIZED)
                }

            }

        }

        /**
         * When isBioSelfCanceled is set, the text is left as the stop call reset it. Otherwise
         * lockouts point the user to ID-and-password login, and any other error shows errString
         * under a retry title.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {

            super.onAuthenticationError(errorCode, errString)

            // no update on the view when the user canceled it
            if (!this@LoginActivity.viewModel.isBioSelfCanceled) {

                this@LoginActivity.modalView?.apply {

                    when (errorCode) {

                        // lockout (7) and permanent lockout (9)
                        7, 9 -> {

                            // update
                            this.findViewById<TextView>(R.id.fingerprint_title).text = this@LoginActivity.getString(R.string.HC_FINGERPRINT_LOGIN)
                            this.findViewById<TextView>(R.id.result_display).text = this@LoginActivity.getString(R.string.HC_FINGERPRINT_LOGIN_USING_QUOREID_PASSWORD)
                        }

                        else -> {

                            // for other errors - display prompt Please retry
                            this.findViewById<TextView>(R.id.fingerprint_title).text = this@LoginActivity.getString(R.string.HC_PLEASE_TRY_AGAIN)
                            this.findViewById<TextView>(R.id.result_display).text = errString as String
                        }
                    }
                }
            }
        }

        /**
         * An unrecognized finger only updates the text; this code does not cancel listening here,
         * so the user can try again.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            this@LoginActivity.modalView?.apply {
                this.findViewById<TextView>(R.id.fingerprint_title).text = this@LoginActivity.getString(R.string.HC_PLEASE_TRY_AGAIN)
                this.findViewById<TextView>(R.id.result_display).text = this@LoginActivity.getString(R.string.HC_FINGERPRINT_UNRECOGNIZED)
            }
        }

        /**
         * Shows the help text supplied by the platform under a retry title.
         */
        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
            super.onAuthenticationHelp(helpMsgId, helpString)
            this@LoginActivity.modalView?.apply {
                this.findViewById<TextView>(R.id.fingerprint_title).text = this@LoginActivity.getString(R.string.HC_PLEASE_TRY_AGAIN)
                this.findViewById<TextView>(R.id.result_display).text = helpString as String
            }
        }

    }
}
