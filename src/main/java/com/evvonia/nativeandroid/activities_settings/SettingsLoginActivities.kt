/*
 * Runs a settings screen with two controls: a three-way choice of on-duty preference and a
 * fingerprint login switch. A tap on a preference box first shows a spinner on that box and clears
 * and disables the other two. It then sends the choice to the server, and the reply either
 * confirms the box and updates the session or restores the last confirmed box. The fingerprint
 * switch appears only on a personal device with API 23 or higher and a fingerprint sensor, and it
 * stays inert until setFingerprint has built a key, a cipher, a dialog and a handler. Turning the
 * switch on opens a touch dialog; turning it off removes the stored fingerprint login data at
 * once.
 */
package com.evvonia.nativeandroid.activities_settings

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimatedVectorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.misc_activities.FingerprintInfoActivity
import com.evvonia.nativeandroid.misc_activities.GoOnDutySetupActivity
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.FingerprintHandler
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity

import java.security.KeyStore

import javax.crypto.Cipher

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener for the back button, the learn-more links and the three
 * preference boxes, and its own checked-change listener for the fingerprint switch.
 */
class SettingsLoginActivities : EvvoniaActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Text colours for unselected and selected rows; they are loaded in init, so they are zero
     * until onPostCreate runs.
     */
    private var grey: Int = 0
    private var greyDarkest: Int = 0
    /**
     * Holds exactly three entries once init has run, in the order auto, ask, never, and every
     * index used on it assumes that order.
     */
    private val prefSelections = ArrayList<CustomCheckBox>()
    /**
     * Index into prefSelections of the last preference the server confirmed, from 0 to 2;
     * onApiResponseFail uses it to roll the screen back after a failed update.
     */
    private var selectedIndex:Int = 0

    // Fingerprint Variables
    private var fingerprintAlert: AlertDialog? = null
    private var fingerPrintView: View? = null
    private var fingerprintManager: FingerprintManager? = null
    private var fingerprintHandler: FingerprintHandler? = null
    private var keyStore: KeyStore? = null
    private var cipher: Cipher? = null
    /**
     * Becomes true only when setFingerprint gets a cipher, and it decides which branch
     * onCheckedChanged takes.
     */
    private var fingerPrintReady: Boolean = false

    /**
     * Local tags used only inside updatePreferences to pick the box to update; they are separate
     * from the EvvoniaApiTags values sent to the server.
     */
    private var AUTO:Int = 1
    private var ASK:Int = 2
    private var NEVER:Int = 3

    /**
     * Groups the four views of one preference row so that a row can be checked, cleared, disabled
     * or put into loading as a unit.
     */
    inner class CustomCheckBox(internal var check: ImageView, private var checkBox: CheckBox, private var textView: TextView, internal var progressBar: ProgressBar) {
        /**
         * Copied from the checkbox's view id, so it can be compared directly against R.id values
         * in startLoadingAndClear.
         */
        var id: Int = 0
        private var checkAnimation: AnimatedVectorDrawable? = null

        init {
            this.id = checkBox.id
            // The cast fails with an exception if the check image's drawable is not an
            // AnimatedVectorDrawable, so that layout requirement holds for every row.
            this.checkAnimation = check.drawable as AnimatedVectorDrawable

        }

        // Checks the checkbox associated one customCheckBox object at a time
        fun checkCheckbox() {
            // The box is marked checked in code, so the row shows as selected even though the
            // click handler is bypassed here.
            checkBox.isChecked = true
            textView.setTextColor(greyDarkest)

            // hide progress bar and show check
            progressBar.visibility = View.INVISIBLE
            check.visibility = View.VISIBLE

            // animate the checkBox(which also reveals the check inside)
            checkAnimation!!.start()
        }

        // Resets everything associated with the checkbox, back to previous state
        fun unCheckCheckBox() {
            // A check animation that is still running is stopped first, so a row cleared
            // mid-animation does not keep drawing its tick.
            if (checkAnimation!!.isRunning) {
                checkAnimation!!.stop()
            }

            // uncheck and hide both the progress bar and the check
            checkBox.isChecked = false
            // Clearing also hides the spinner, so this call ends a loading state as well as a
            // checked one.
            textView.setTextColor(grey)
            progressBar.visibility = View.INVISIBLE
            check.visibility = View.INVISIBLE
        }

        // prevents the checkBox from being selected
        fun disableCheckBox() {
            // Used while a request is pending so the other two rows cannot start a second update.
            checkBox.isEnabled = false
        }

        fun enableCheckBox() {
            checkBox.isEnabled = true
            // Clickable is restored too, because startLoading turns it off on the row being saved.
            checkBox.isClickable = true
        }

        // show progress bar and hide check
        fun startLoading() {
            textView.setTextColor(greyDarkest)
            check.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            // The loading row stays enabled but cannot be clicked, so the same choice cannot be
            // sent twice while its request runs.
            checkBox.isClickable = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_login)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Setup runs here rather than in onCreate; it needs the layout inflated by setContentView,
        // and the activity has started by this point.
        init()
    }

    private fun init() {
        // set the text colors
        this.grey = ContextCompat.getColor(applicationContext, R.color.Gray_20)
        this.greyDarkest = ContextCompat.getColor(applicationContext, R.color.Gray_50)

        // create an object that will store all the relevant data related to a checkbox and use it for later
        prefSelections.add(CustomCheckBox(findViewById(R.id.autoCheck_imageView), findViewById(R.id.autoOnDuty_checkBox), findViewById(R.id.autoOnDuty_textView), findViewById(R.id.autoProgressBar)))
        prefSelections.add(CustomCheckBox(findViewById(R.id.askCheck_imageView), findViewById(R.id.askOnDuty_checkBox), findViewById(R.id.askOnDuty_textView), findViewById(R.id.askProgressBar)))
        prefSelections.add(CustomCheckBox(findViewById(R.id.neverCheck_imageView), findViewById(R.id.neverAskDuty_checkBox), findViewById(R.id.neverAsk_textView), findViewById(R.id.neverProgressBar)))

        // set listeners
        findViewById<ImageButton>(R.id.back_imageButton).setOnClickListener(this)
        findViewById<TextView>(R.id.fingerprintLearnMore_textView).setOnClickListener(this)
        findViewById<TextView>(R.id.autoOnDutyLearnMore_textView).setOnClickListener(this)
        findViewById<CheckBox>(R.id.autoOnDuty_checkBox).setOnClickListener(this)
        findViewById<CheckBox>(R.id.askOnDuty_checkBox).setOnClickListener(this)
        findViewById<CheckBox>(R.id.neverAskDuty_checkBox).setOnClickListener(this)

        // check to see if fingerprint feature is available on this device
        if(myPrefs.deviceIsPersonal && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            val enabled:Boolean = myPrefs.fingerprintEnabled
            findViewById<TextView>(R.id.fingerprint_textView).setTextColor(if(enabled) greyDarkest else grey)
            // The switch is synced from stored prefs before its listener is attached, so this
            // initial state does not trigger onCheckedChanged.
            findViewById<Switch>(R.id.fingerprint_switch).isChecked = enabled

            // registering listener (when changes made it will call our method onCheckedChanged)
            findViewById<Switch>(R.id.fingerprint_switch).setOnCheckedChangeListener(this)

            setFingerprint()
        }

        // populate UI with data
        setData()

    }

    // Method that populates the users on duty preference --> will make 1 checkbox active at a time
    private fun setData(){
        // Any value other than auto or never, including ask, falls through to the middle row. For
        // example, ON_DUTY_PREF_NEVER checks row 2 and sets selectedIndex to 2.
        when(appInstance!!.session!!.onDutyPreference){
            EvvoniaApiTags.ON_DUTY_PREF_AUTO -> {
                prefSelections[0].checkCheckbox()
                prefSelections[1].unCheckCheckBox()
                prefSelections[2].unCheckCheckBox()
                selectedIndex = 0 // saving state
            }
            EvvoniaApiTags.ON_DUTY_PREF_NEVER -> {
                prefSelections[0].unCheckCheckBox()
                prefSelections[1].unCheckCheckBox()
                prefSelections[2].checkCheckbox()
                selectedIndex = 2 // saving state
            }
            else -> {
                prefSelections[0].unCheckCheckBox()
                prefSelections[1].checkCheckbox()
                prefSelections[2].unCheckCheckBox()
                selectedIndex = 1 // saving state
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onPostCreate, so on the first resume setFingerprint has usually
        // built the handler already and this call changes nothing; on later resumes it rebuilds
        // the handler that onPause dropped.
        handleFingerPrintState(true)
    }

    override fun onPause() {
        super.onPause()
        // Pausing cancels any open dialog and discards the handler, so the sensor is not left
        // listening while the screen is hidden.
        handleFingerPrintState(false)
    }

    override fun onClick(v: View) {
        // Every handled click vibrates first, including taps on the learn-more links and the back
        // button.
        GlobalUI.defaultVibrate(this)
        when(v.id){
            R.id.back_imageButton -> onBackPressed()

            // The box toggles its own state when tapped, but updatePreferences replaces that state
            // with loading and, later, with the server's outcome.
            R.id.autoOnDuty_checkBox -> updatePreferences(AUTO, EvvoniaApiTags.ON_DUTY_PREF_AUTO)

            R.id.askOnDuty_checkBox -> updatePreferences(ASK, EvvoniaApiTags.ON_DUTY_PREF_ASK)

            R.id.neverAskDuty_checkBox -> updatePreferences(NEVER, EvvoniaApiTags.ON_DUTY_PREF_NEVER)

            R.id.autoOnDutyLearnMore_textView -> // open the go-on-duty setup screen
                startActivity(Intent(this, GoOnDutySetupActivity::class.java).putExtra("ACTIVITY_CALLER", "SETTINGS"))

            R.id.fingerprintLearnMore_textView -> startActivity(Intent(this, FingerprintInfoActivity::class.java))

        }
    }

    /**
     * The parameter is a view id, not an index; the row with the matching id gets the spinner, and
     * each other row is cleared and disabled until the response arrives.
     */
    private fun startLoadingAndClear(i: Int) {
        // finding the one checkbox that was checked by the user and starting loading anim
        for (prefSelection in prefSelections) {
            if (prefSelection.id == i) {
                prefSelection.startLoading()
            } else {
                prefSelection.unCheckCheckBox()
                prefSelection.disableCheckBox()
            }
        }
    }

    private fun handleFingerPrintState(start:Boolean){
        when(start){
            true ->{
                // A handler is created only when none exists, so repeated resumes do not stack
                // listeners; the dialog view is inflated only once and then reused.
                if(myPrefs.deviceIsPersonal && fingerPrintReady && fingerprintHandler == null) {
                    if(fingerPrintView == null)
                        createFingerPrintDialog()

                    fingerprintHandler = FingerprintHandler(this, fingerPrintView!!, fingerprintManager!!, FingerprintManager.CryptoObject(cipher!!), false)
                }
            }
            false -> {
                // Cancelling the dialog also fires its dismiss listener, which stops the handler
                // before it is set to null below.
                if (fingerprintAlert != null && fingerprintAlert!!.isShowing)
                    fingerprintAlert!!.cancel()
                if (fingerprintHandler != null) {
                    fingerprintHandler!!.stopListening()
                    fingerprintHandler = null
                }
            }
        }
    }

    /**
     * Does nothing until createFingerPrintDialog has run. When the dialog is already showing, only
     * the title and message change, and authentication is not restarted.
     */
    fun showFingerPrintAlert(title:String, message:String){
        if(fingerPrintView != null){
            fingerPrintView!!.findViewById<TextView>(R.id.fingerprint_title).text = title
            fingerPrintView!!.findViewById<TextView>(R.id.result_display).text = message
            if(!fingerprintAlert!!.isShowing){
                val anim = fingerPrintView!!.findViewById<LottieAnimationView>(R.id.fingerprint_animation)
                // The progress animation is replayed at double speed and the success tick is
                // hidden, so each new attempt starts from the scanning state.
                anim.setSpeed(2f)
                anim.playAnimation()
                anim.visibility = View.VISIBLE
                fingerPrintView!!.findViewById<LottieAnimationView>(R.id.fingerprint_check_animation).visibility = View.GONE
                // Authentication starts just before the dialog appears and needs a non-null
                // fingerprintHandler, which setFingerprint or onResume supply.
                fingerprintHandler!!.startAuthentication()
                fingerprintAlert!!.show()
            }
        }
    }

    private fun createFingerPrintDialog(){
        val builder = AlertDialog.Builder(this, R.style.AppTheme_DialogStyle)
        fingerPrintView = View.inflate(this, R.layout.component_fingerprint_confirmation_layout, null)
        builder.setView(fingerPrintView)
        // The cancel button and the dismiss listener both stop the sensor, so the dialog cannot be
        // closed with the handler still listening.
        builder.setCancelable(true)

        builder.setNegativeButton(R.string.HC_CANCEL) { _, _ ->
            GlobalUI.defaultVibrate(this)
            fingerprintHandler?.stopListening()
        }

        builder.setOnDismissListener {
            fingerprintHandler?.stopListening()
        }

        fingerprintAlert = builder.create()
    }

    /**
     * Runs after a successful touch: it stores the login data, switches on the toggle and closes
     * the dialog.
     */
    fun allowFingerprint(){
        saveEnableFingerprint(true)
        val switch = findViewById<Switch>(R.id.fingerprint_switch)
        // The listener is detached while the switch is set on; otherwise onCheckedChanged would
        // see checked true and open the dialog again.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = true
        switch.setOnCheckedChangeListener(this)
        if(fingerprintAlert!!.isShowing)
            fingerprintAlert!!.cancel()
    }

    private fun saveEnableFingerprint(enable:Boolean){

        if (enable) {
            // The stored username is lower-cased, while the token and user id are copied from the
            // current session as they are.
            myPrefs.fingerprintUsername = appInstance!!.session!!.userName.toLowerCase()
            myPrefs.fingerprintToken = appInstance!!.session!!.password!!
            myPrefs.fingerprintId = appInstance!!.session!!.userId.toString()
            myPrefs.fingerprintEnabled = true

        } else{
            // Disabling removes the four fingerprint entries
            // directly rather than writing false.
            val sharedPref = getSharedPreferences("KEY_DEVICE_PREF", Context.MODE_PRIVATE)
            sharedPref.edit()
                    .remove("FINGERPRINT_USERNAME_SP_KEY")
                    .remove("FINGERPRINT_HASH_TOKEN_SP_KEY")
                    .remove("FINGERPRINT_USER_ID_SP_KEY")
                    .remove("FINGERPRINT_ENABLED_SP_KEY")
                    .apply()
        }
    }

    private fun setFingerprint(){
        // Without the permission this method only prompts or requests and returns, so
        // fingerPrintReady stays false and the switch takes the fallback branch in
        // onCheckedChanged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Checking if the system is telling us we need to explain the permission, else, just ask for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.USE_FINGERPRINT)) {
                // show permission rational since REJECTED w/o Do not ask Again
                GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, findViewById(R.id.layout), getString(R.string.HC_ACCESS_REQUIRED_FEATURE), GlobalUI.FINGERPRINT, true)

            } else {
                // Request fingerprint permission
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.USE_FINGERPRINT), IntentKeys.FINGERPRINT_REQUEST_CODE)
            }
        } else {

            // If the fingerprint service throws or returns something else, the manager stays null
            // and the rest of this setup is skipped.
            try {
                val obj = getSystemService(Context.FINGERPRINT_SERVICE)
                if (obj is FingerprintManager)
                    fingerprintManager = obj
            }catch (e: Exception) {
                e.printStackTrace()
                fingerprintManager = null
            }

            if(fingerprintManager != null)
                if (fingerprintManager!!.isHardwareDetected) {
                    // The fingerprint row is shown whenever a sensor is present, even when setup
                    // stops later because nothing is enrolled or the keyguard is not secure.
                    findViewById<RelativeLayout>(R.id.fingerprint_view).visibility = View.VISIBLE
                    if (fingerprintManager!!.hasEnrolledFingerprints()) {
                        val mKeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        if(mKeyguardManager.isKeyguardSecure) {
                            // A key is created and then a cipher is built from it; only a non-null
                            // cipher marks the feature ready and builds the dialog and handler.
                            keyStore = DataHandler.generateKey()
                            if(keyStore != null)
                                cipher = DataHandler.getCipher(keyStore!!)

                            if(cipher != null) {
                                fingerPrintReady = true
                                createFingerPrintDialog()
                                fingerprintHandler = FingerprintHandler(this, fingerPrintView, fingerprintManager!!, FingerprintManager.CryptoObject(cipher!!), false)
                            }
                        }
                    }
                }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
        // Three cases: switching on with the feature ready shows the touch dialog, switching off
        // with it ready removes the stored data, and any change while not ready forces the switch
        // off with a warning.
        if(checked && fingerPrintReady) {
            findViewById<TextView>(R.id.fingerprint_textView).setTextColor(greyDarkest)
            // The switch is set back off while the dialog asks for a touch; allowFingerprint turns
            // it on only after a successful scan.
            findViewById<Switch>(R.id.fingerprint_switch).isChecked = false
            showFingerPrintAlert(getString(R.string.HC_FINGERPRINT_LOGIN), getString(R.string.HC_TOUCH_SENSOR))
        }else if(!checked && fingerPrintReady){
            findViewById<TextView>(R.id.fingerprint_textView).setTextColor(grey)
            saveEnableFingerprint(false)
        }
        else {
            // The listener is detached around this reset so that forcing the switch off does not
            // call this method again.
            findViewById<Switch>(R.id.fingerprint_switch).setOnCheckedChangeListener(null)
            findViewById<Switch>(R.id.fingerprint_switch).isChecked = false
            findViewById<Switch>(R.id.fingerprint_switch).setOnCheckedChangeListener(this)
            saveEnableFingerprint(false)
            GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_YELLOW, findViewById(R.id.layout), getString(R.string.HC_NO_FINGERPRINT_REGISTERED), null, true)
        }
    }

    private fun updatePreferences(tag:Int, pref:Int){
        val paramsMap = HashMap<String, String>()
        // The request always sends preference_id 1, with the chosen preference as a decimal string
        // in value.
        paramsMap["preference_id"] = "1"
        paramsMap["value"]  = pref.toString()

        val apiService = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_PREFERENCE).create(RetrofitInterfaces::class.java)
        apiService.updatePreferences(appInstance!!.session!!.token, appInstance!!.session!!.userId, paramsMap).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                // Only status 200 counts as success. A 204, for example, passes isSuccessful but
                // still takes the failure branch and rolls the screen back.
                if(response.isSuccessful && response.code()==200){
                    when(tag){
                        AUTO -> {
                            // The confirmed row is checked and the session and selectedIndex are
                            // updated together, so the screen, the session and the rollback target
                            // agree.
                            prefSelections[0].checkCheckbox()
                            appInstance!!.session!!.onDutyPreference = EvvoniaApiTags.ON_DUTY_PREF_AUTO
                            selectedIndex = 0
                        }
                        ASK -> {
                            prefSelections[1].checkCheckbox()
                            appInstance!!.session!!.onDutyPreference = EvvoniaApiTags.ON_DUTY_PREF_ASK
                            selectedIndex = 1
                        }
                        NEVER -> {
                            prefSelections[2].checkCheckbox()
                            appInstance!!.session!!.onDutyPreference = EvvoniaApiTags.ON_DUTY_PREF_NEVER
                            selectedIndex = 2
                        }
                    }

                    // Re-enables all three rows, including the one whose clicking was turned off
                    // during loading.
                    for (prefSelection in prefSelections)
                        prefSelection.enableCheckBox()
                }
                else{
                    LOGGER.fabricFailedApi("PREF_ID_ON_DUTY", response.code().toString(), appInstance!!.session!!.userId)
                    onApiResponseFail()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable?) {
                // When the throwable has no message, the code 999 is logged instead.
                LOGGER.fabricFailedApi("PREF_ID_ON_DUTY", t?.message ?: "999", appInstance!!.session!!.userId)
                onApiResponseFail()
            }
        })

        // start loading on the one checkbox that was checked that we are trying to update
        when (tag) {
            AUTO -> startLoadingAndClear(R.id.autoOnDuty_checkBox)
            ASK -> startLoadingAndClear(R.id.askOnDuty_checkBox)
            NEVER -> startLoadingAndClear(R.id.neverAskDuty_checkBox)
        }
   }

    /**
     * Clears and re-enables every row, then re-checks the row at selectedIndex, so the screen
     * returns to the last choice the server accepted.
     */
    fun onApiResponseFail(){
        // reset all checkboxes back to previous state
        for (prefSelection in prefSelections){
            prefSelection.enableCheckBox()
            prefSelection.unCheckCheckBox()
        }

        // only activate the checkbox that was saves as the previous state
        prefSelections[selectedIndex].checkCheckbox()
        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, findViewById(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit animation is applied after super, which has already begun finishing the
        // activity.
        overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }
}
