/*
 * Runs the landing screen: a view pager whose fragments come from LandingPageFragmentAdapter, a
 * start-side navigation drawer with profile, property and an on-duty switch, and a bottom sheet
 * offering camera or gallery for a new profile photo. onCreate only inflates the layout, and
 * onPostCreate calls init, which wires every listener, fills the drawer, attaches the pager
 * adapter and replays the launch intent through onNewIntent. Toggling the switch sends a PUT_USER
 * request through changeOnDutyStatus, and opening the drawer triggers a GET_PROFILE refresh at
 * most every 25 seconds. Activity results and LANDING_NEW_INTENT extras chain photo capture or
 * pick into ProfilePhotoUploadActivity and back. The companion object holds state shared by every
 * instance: the last profile-check time, the drawer listener and the back-press interfaces that
 * fragments register.
 */
package com.evvonia.nativeandroid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evvonia.nativeandroid.activities_settings.DefaultListActivity
import com.evvonia.nativeandroid.activities_settings.SettingsActivity
import com.evvonia.nativeandroid.activities_settings.SettingsHelpSupportActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.app_desk_logs.LogListMainFragment
import com.evvonia.nativeandroid.app_webview.EvvoniaFullWebViewActivity
import com.evvonia.nativeandroid.helpers.LandingPageFragmentAdapter
import com.evvonia.nativeandroid.helpers.OnFragmentInteraction
import com.evvonia.nativeandroid.misc_activities.ProfilePhotoUploadActivity
import com.evvonia.nativeandroid.misc_activities.SwipeUpDownActivity
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.GlobalFunctions
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity

import java.util.Calendar
import java.util.HashMap

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_landing_page.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener so that one onClick, dispatching on the view id, serves every
 * tappable view wired up in init.
 */
class LandingPageActivity : EvvoniaActivity(), View.OnClickListener {
    /**
     * Assigned only in init, which runs from onPostCreate. Every helper that touches it checks
     * isInitialized first, so those helpers do nothing if they run before init.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Created at most once, in loadDefaultApp, and reused after that. While it is null,
     * onActivityResult passes every result straight to super.
     */
    private var landingPageFragmentAdapter: LandingPageFragmentAdapter? = null

    /**
     * Path returned by GlobalFunctions.openCamera. The OPEN_NATIVE_CAMERA_REQUEST_CODE result
     * reads it back. It is saved and restored with the instance state so it is still there if the
     * activity is recreated while the camera is in front.
     */
    private var profileUploadFilePath: String = ""

    /**
     * Only inflates the layout. Views are wired later, in onPostCreate, so that they already exist
     * when init reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_page)
    }

    /**
     * onPostCreate runs after onCreate and after any onRestoreInstanceState, so init sees a fully
     * inflated layout. It passes savedInstanceState on so init can tell a fresh start from a
     * recreation.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init(savedInstanceState)
    }

    override fun onResume() {
        // The refresh check runs first. If it restarts the activity, this instance finishes and
        // the bottom-sheet close below no longer matters.
        checkForRefresh()
        closeBottomSheetIfOpen()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the pending camera path under the same key that ProfilePhotoUploadActivity uses
        // for its extra. An empty string means no capture is pending.
        outState.putString(ProfilePhotoUploadActivity.PHOTO_PATH, profileUploadFilePath)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Falls back to an empty string when the key is missing, which keeps the field non-null.
        profileUploadFilePath = savedInstanceState.getString(ProfilePhotoUploadActivity.PHOTO_PATH, "")
    }

    // ==========================
    // Initialization
    // ==========================
    private fun init(savedInstanceState: Bundle?) {
        GlobalFunctions.checkAppLoginSurvival()

        // App shortcuts are only built on API 25 (N_MR1) and later. The !! operators mean init
        // requires appInstance and its session to be non-null and throws otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            GlobalFunctions.createAppShortcuts(appInstance!!.session!!.availableApps, applicationContext)

        // Starting the timer now means a drawer opened within 25000 ms of init skips the profile
        // fetch. For example, opening it 10 s after launch gives a 10000 ms difference, which is
        // below the threshold, so no request is sent.
        lastOnDutyStatusCheck = Calendar.getInstance().timeInMillis

        // The property picker is only made tappable, with its arrow shown, when the session has
        // two or more properties. With one property the layout gets no click listener.
        if (appInstance!!.session!!.properties.size > 1) {
            propertySelect_layout.setOnClickListener(this)
            propertySelector_imageView.visibility = View.VISIBLE
        }

        // BottomSheet
        bottomSheetBehavior = BottomSheetBehavior.from<LinearLayout>(photo_bottom_sheet).apply {
            // The sheet starts hidden with a zero peek height, so it only appears when
            // showProfileUploadBottomSheet expands it.
            state = BottomSheetBehavior.STATE_HIDDEN
            peekHeight = 0
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Once fully hidden, the dim background is removed and the status bar takes
                    // back the switcher fragment's color, if that fragment is currently added.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        peekHeight = 0
                        bg.visibility = View.GONE
                        if (landingPageFragmentAdapter != null && landingPageFragmentAdapter!!.myFragmentSwitcher.isAdded)
                            drawer_layout.setStatusBarBackgroundColor(landingPageFragmentAdapter!!.myFragmentSwitcher.switcherStatusBarColor)
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // The dim layer's alpha follows the slide offset. At 0.5 the background is
                    // half opaque.
                    bg.visibility = View.VISIBLE
                    bg.alpha = slideOffset
                    // The float overload of Color.argb exists only from API 26 (O). Here the
                    // status bar is tinted black with alpha slideOffset / 1.65, so a fully open
                    // sheet (offset 1) gives about 0.61.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (landingPageFragmentAdapter != null && landingPageFragmentAdapter!!.myFragmentSwitcher.isAdded)
                            drawer_layout.setStatusBarBackgroundColor(landingPageFragmentAdapter!!.myFragmentSwitcher.switcherStatusBarColor)
                        drawer_layout.setStatusBarBackgroundColor(
                            Color.argb(slideOffset / 1.65f, 0f, 0f, 0f)
                        )
                    } else {
                        // Below API 26 the integer form of Color.argb is used, with alpha offset ×
                        // 160. An offset of 0.5 gives 80 out of 255, and a fully open sheet gives
                        // 160.
                        window.statusBarColor = Color.argb((slideOffset * 160).roundToInt(), 0, 0, 0)
                    }
                }
            })
        }
        // Tapping the dimmed area outside the sheet dismisses it.
        bg.setOnClickListener { closeBottomSheet() }

        profileImage_imageView.setOnClickListener(this)
        mySettings_layout.setOnClickListener(this)
        helpSupport_layout.setOnClickListener(this)
        logout_layout.setOnClickListener(this)
        appMenu_imageButton.setOnClickListener(this)
        profileNav_button.setOnClickListener(this)
        photo_upload_view.setOnClickListener(this)
        gallery_upload_view.setOnClickListener(this)

        // Drawer
        drawerListener = object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Any drawer movement dismisses an expanded photo sheet, so the sheet does not
                // stay open under the drawer.
                if (slideOffset > 0f && isBottomSheetOpen())
                    closeBottomSheet()
            }

            override fun onDrawerOpened(drawerView: View) {
                icon_outline.isActivated = true
                // Opening the drawer is the trigger for the throttled profile refresh, which can
                // update the duty switch and the profile photo shown in the drawer.
                checkUserProfile()
            }

            override fun onDrawerClosed(drawerView: View) {
                icon_outline.isActivated = false
            }

            override fun onDrawerStateChanged(newState: Int) {}
        }.also { drawer_layout.addDrawerListener(it) }

        // Nav drawer + data
        setNavDrawer()
        loadDefaultApp()
        updateUserHotelData()
        updateUserProfileImage()

        // ===== SHOW NOTICES DIALOG (CUSTOM) =====
        if (appInstance!!.session!!.showNotice) {
            GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_PRIVACY).show()
            appInstance!!.session!!.showNotice = false
        }

        // The launch intent goes through the same path as later intents, so shortcut and landing
        // extras work on a cold start too. A recreated activity does not handle it again.
        if (savedInstanceState == null) onNewIntent(intent)
    }

    // ==========================
    // Nav Drawer
    // ==========================
    private fun setNavDrawer() {
        // The version line is the localized label, a space, then the app's version name.
        appInstance?.session?.let { session ->
            deviceInfo_textView.text = buildString {
                append(getString(R.string.HC_EVVONIA_MOBILE_VERSION))
                append(" ")
                append(DataHandler.getVersionName(this@LandingPageActivity))
            }
            username_textView.text = "${session.firstName} ${session.lastName}"
            position_textView.text = getString(session.jobTitleDbo.getStringID(this))

            // On the first pass selectedOnDuty is set to true. Either way the switch mirrors
            // session.onDutyStatus.
            if (!session.selectedOnDuty) {
                session.selectedOnDuty = true
                onDuty_switch.isChecked = session.onDutyStatus
            } else {
                onDuty_switch.isChecked = session.onDutyStatus
            }
        }
        // The listener is attached only after the initial isChecked is set, so filling the drawer
        // does not fire a PUT_USER request.
        onDuty_switch.setOnCheckedChangeListener(onCheckChangeListener)
    }

    /**
     * The flag is consumed before the restart so that the new instance's onResume does not restart
     * it again.
     */
    private fun checkForRefresh() {
        appInstance?.session?.let {
            if (it.refreshActivity) {
                it.refreshActivity = false
                refreshActivity()
            }
        }
    }

    /**
     * Restarts this screen, carrying over only the SHORTCUT_INTENT extra (0 if absent). The new
     * instance has no saved state, so its init replays that extra through onNewIntent.
     */
    private fun refreshActivity() {
        val refreshIntent = Intent(this, LandingPageActivity::class.java).putExtra(
            SHORTCUT_INTENT,
            intent.getIntExtra(SHORTCUT_INTENT, 0)
        )
        finish()
        startActivity(refreshIntent)
        overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
    }

    /**
     * Throttled against the shared lastOnDutyStatusCheck. For example, with the last check at
     * 100000 ms, a drawer opened at 120000 ms (difference 20000) is skipped, while one opened at
     * 130000 ms (difference 30000) sends the request. The timestamp is updated when the request is
     * sent, not when it answers, so a failed call also waits the full interval.
     */
    private fun checkUserProfile() {
        appInstance?.session?.let { session ->
            val currentMills = Calendar.getInstance().timeInMillis
            if (currentMills - lastOnDutyStatusCheck >= 25000) {
                // Asks only for the onduty, email, phone, active and profile_img fields. The
                // switch is made unclickable while the call is in flight and is re-enabled in both
                // callbacks.
                RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.GET_PROFILE).create(RetrofitInterfaces::class.java)
                    .getUserProfile(
                        session.token,
                        session.userId,
                        "onduty,email,phone,active,profile_img"
                    )
                    .also { profileCall ->
                        onDuty_switch.isClickable = false
                        profileCall.enqueue(object : Callback<HashMap<String, Any>> {
                            override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable?) {
                                onDuty_switch.isClickable = true
                                // A null failure message is logged as "999".
                                appInstance?.session?.let { LOGGER.fabricFailedApi("GET_PROFILE", t?.message ?: "999", appInstance!!.session!!.userId) }
                            }

                            override fun onResponse(
                                call: Call<HashMap<String, Any>>,
                                response: Response<HashMap<String, Any>>
                            ) {
                                onDuty_switch.isClickable = true
                                appInstance?.session?.let { session ->
                                    when {
                                        // Only HTTP 200 counts as success, and the body is then
                                        // assumed non-null.
                                        response.isSuccessful && response.code() == 200 -> {
                                            response.body()!!.let { apiResponse ->
                                                if (apiResponse["active"] == 1) {
                                                    // The as String casts throw if phone or email is
                                                    // missing or is not a string.
                                                    session.phoneNumber = apiResponse["phone"] as String
                                                    session.email = apiResponse["email"] as String

                                                    val onDutyStatus = apiResponse["onduty"] == 1
                                                    // The switch is changed only when the server's duty
                                                    // state differs from the session's. The listener is
                                                    // detached around the change so this update is not
                                                    // sent back to the server as a PUT, and a toast then
                                                    // tells the user the new state.
                                                    if (session.onDutyStatus != onDutyStatus) {
                                                        session.onDutyStatus = onDutyStatus
                                                        onDuty_switch.apply {
                                                            setOnCheckedChangeListener(null)
                                                            isChecked = onDutyStatus
                                                            setOnCheckedChangeListener(onCheckChangeListener)
                                                        }
                                                        val dutyRes = if (onDutyStatus) R.string.HC_ON_DUTY else R.string.HC_OFF_DUTY
                                                        GlobalUI.globalCustomToast(applicationContext, getString(dutyRes))
                                                    }

                                                    val newProfileImage = apiResponse["profile_img"] as String
                                                    // The profile image is reloaded only when the URL
                                                    // actually changed, which avoids a Glide reload on
                                                    // every drawer open.
                                                    if (session.profileImageUrl != newProfileImage) {
                                                        session.profileImageUrl = newProfileImage
                                                        updateUserProfileImage()
                                                    }
                                                } else {
                                                    GlobalFunctions.logout(appInstance!!, true, "User_Active_State")
                                                }
                                            }
                                        }

                                        // Any other response is logged with its HTTP status code.
                                        appInstance?.session != null -> LOGGER.fabricFailedApi("GET_PROFILE", response.code().toString(), appInstance!!.session!!.userId)
                                    }
                                }
                            }
                        })
                    }

                lastOnDutyStatusCheck = currentMills
            }
        }
    }

    /**
     * Receives the switch's new checked state. When offline, the switch is flipped back to !onDuty
     * with the listener detached and a snackbar is shown on drawer_layout. When online, it sends
     * {"onduty": "1" or "0"} and keeps the switch unclickable until the call answers.
     */
    private fun changeOnDutyStatus(onDuty: Boolean) {
        if (NetworkStatus.isConnected(applicationContext)) {
            appInstance?.session?.let { session ->
                val onDutyMap = HashMap<String, String>().apply {
                    this["onduty"] = if (onDuty) "1" else "0"
                }

                session.selectedOnDuty = true
                onDuty_switch.isClickable = false

                RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.PUT_USER)
                    .create(RetrofitInterfaces::class.java)
                    .updateUserProfile(session.token, session.userId, onDutyMap)
                    .enqueue(object : Callback<Void> {
                        // session.onDutyStatus still holds the previous value, because only a
                        // success updates it. Resetting the switch from it undoes the user's
                        // toggle. The snackbar attaches to the drawer if it is open and to
                        // coordinator_layout otherwise.
                        override fun onFailure(call: Call<Void>, t: Throwable?) {
                            appInstance?.session?.let { session ->
                                onDuty_switch.apply {
                                    setOnCheckedChangeListener(null)
                                    isChecked = session.onDutyStatus
                                    setOnCheckedChangeListener(onCheckChangeListener)
                                    isClickable = true
                                }
                                LOGGER.fabricFailedApi("PUT_USER_ON_DUTY", t?.message ?: "999", session.userId)
                                GlobalUI.customEvvoniaSnackBar(
                                    this@LandingPageActivity,
                                    GlobalUI.COLOR_RED,
                                    if (drawer_layout.isDrawerOpen(GravityCompat.START)) drawer_layout else coordinator_layout,
                                    getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG),
                                    null, true
                                )
                            }
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            appInstance?.session?.let { session ->
                                when {
                                    response.isSuccessful && response.code() == 200 -> {
                                        // On success the switch's current state becomes the
                                        // session value and the saved preference. The toast is
                                        // skipped while session.showOnBoarding is true.
                                        session.onDutyStatus = onDuty_switch.isChecked
                                        myPrefs.dutyStatus = onDuty_switch.isChecked
                                        if (!session.showOnBoarding) {
                                            GlobalUI.globalCustomToast(
                                                applicationContext,
                                                getString(if (onDuty_switch.isChecked) R.string.HC_ON_DUTY else R.string.HC_OFF_DUTY)
                                            )
                                        }
                                    }
                                    else -> {
                                        // Any non-200 response lands here, including other 2xx
                                        // codes. For example, a 204 counts as successful in
                                        // Retrofit but still reverts the switch and is logged as
                                        // "204".
                                        onDuty_switch.apply {
                                            setOnCheckedChangeListener(null)
                                            isChecked = session.onDutyStatus
                                            setOnCheckedChangeListener(onCheckChangeListener)
                                        }
                                        if (response.code() != 200) {
                                            LOGGER.fabricFailedApi("PUT_USER_ON_DUTY", response.code().toString(), session.userId)
                                        }
                                        GlobalUI.customEvvoniaSnackBar(
                                            this@LandingPageActivity,
                                            GlobalUI.COLOR_RED,
                                            if (drawer_layout.isDrawerOpen(GravityCompat.START)) drawer_layout else coordinator_layout,
                                            getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG),
                                            null, true
                                        )
                                    }
                                }
                                // Re-enabled after either branch, so the user can toggle again.
                                onDuty_switch.isClickable = true
                            }
                        }
                    })
            }
        } else {
            onDuty_switch.apply {
                setOnCheckedChangeListener(null)
                isChecked = !onDuty
                setOnCheckedChangeListener(onCheckChangeListener)
            }
            GlobalUI.customEvvoniaSnackBar(
                this@LandingPageActivity,
                GlobalUI.COLOR_RED,
                drawer_layout,
                getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION),
                null, true
            )
        }
    }

    /**
     * Public so other code can trigger it. It posts "1" with the session token, changes no UI, and
     * only logs a failure or a non-200 response.
     */
    fun acceptAgreement() {
        appInstance?.session?.let { session ->
            RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_ACCEPT_AGREEMENT)
                .create(RetrofitInterfaces::class.java)
                .acceptUserAgreements(session.token, "1")
                .enqueue(object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable?) {
                        appInstance?.session?.let {
                            LOGGER.fabricFailedApi(
                                "POST_ACCEPT_AGREEMENT", t?.message
                                    ?: "999", appInstance!!.session!!.userId
                            )
                        }
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        appInstance?.session?.let {
                            if (!(response.isSuccessful && response.code() == 200)) {
                                LOGGER.fabricFailedApi(
                                    "POST_ACCEPT_AGREEMENT", response.code().toString(),
                                    appInstance!!.session!!.userId
                                )
                            }
                        }
                    }
                })
        }
    }

    // ==========================
    // Click / Interaction Handling
    // ==========================
    override fun onClick(v: View) {
        // Every handled tap vibrates first, then dispatches on the view id.
        GlobalUI.defaultVibrate(this)
        when (v.id) {
            R.id.propertySelect_layout -> {
                // Opens the property list. A RESULT_OK comes back under CHANGE_HOTEL_REQUEST_CODE,
                // which reloads the property data and restarts the screen.
                Intent(this, DefaultListActivity::class.java).also {
                    it.putExtra("INTENT_CASE", "HOTELS")
                    startActivityForResult(it, IntentKeys.CHANGE_HOTEL_REQUEST_CODE)
                }
            }
            R.id.profileImage_imageView -> {
                // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted. If either is missing, a
                // permission request is made, and the sheet opens from onRequestPermissionsResult
                // once both are granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermission(201)
                } else showProfileUploadBottomSheet()
            }
            R.id.mySettings_layout -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.helpSupport_layout -> {
                startActivity(Intent(this, SettingsHelpSupportActivity::class.java))
            }
            R.id.logout_layout -> {
                GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_LOGOUT).show()
            }
            R.id.appMenu_imageButton -> {
                // Opens the app switcher. A RESULT_OK comes back under APP_SELECTION_REQUEST_CODE
                // and calls changeApp(null) on the switcher fragment.
                Intent(this, SwipeUpDownActivity::class.java).apply {
                    putExtra("PAGE_TYPE", "APP_SWITCHER")
                    startActivityForResult(this, IntentKeys.APP_SELECTION_REQUEST_CODE)
                }
            }
            R.id.profileNav_button -> {
                drawer_layout.openDrawer(GravityCompat.START)
            }
            R.id.photo_upload_view -> {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermission(201)
                } else {
                    // openCamera returns a pair: first is a success flag and second is the output
                    // path. The path is kept only when both are present, so the camera result
                    // handler can hand it to the preview screen.
                    GlobalFunctions.openCamera(this, true).also {
                        if (it.first && it.second != null) profileUploadFilePath = it.second!!
                        else GlobalUI.globalCustomToast(this, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG))
                    }
                }
            }
            R.id.gallery_upload_view -> {
                // A false return from openGallery means no picker was started, so only a toast is
                // shown.
                if (!GlobalFunctions.openGallery(this)) {
                    GlobalUI.globalCustomToast(this, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG))
                }
            }
        }
    }

    // ==========================
    // New Intent Handling
    // ==========================
    override fun onNewIntent(intent: Intent?) {
        // An extra value of 0 counts as absent. SHORTCUT_INTENT takes priority: when both extras
        // are set, only the shortcut is handled.
        intent?.let {
            val shortcut = it.getIntExtra(SHORTCUT_INTENT, 0)
            val landingNewIntent = it.getIntExtra(LANDING_NEW_INTENT, 0)

            if (shortcut != 0) {
                // New task shortcut
                if (shortcut == IntentKeys.NEW_INTENT_SHORTCUT_TASK) {
                    LOGGER.logInformation("SHORTCUT", "NEW TASK")
                    val action = EvvoniaConfig.AVAILABLE_QUICK_ACTIONS[2]
                    Intent(this, EvvoniaFullWebViewActivity::class.java).apply {
                        putExtra("HEADER_NAME", getText(action.titleId))
                        putExtra("EXT_POST_VAL", action.ext)
                        putExtra("APP_ID", action.relatedAppId)
                        putExtra("IS_FORM", true)
                        putExtra(
                            "SUCCESS_MESSAGE",
                            getString(R.string.HC_NEW_X_HAS_BEEN_ADDED, getString(action.nameId))
                        )
                        startActivityForResult(this, IntentKeys.QUICK_ACTION_VIEW_REQUEST_CODE)
                    }
                    overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                }
            } else if (landingNewIntent != 0) {
                when (landingNewIntent) {
                    // Refresh the logs list
                    IntentKeys.NEW_INTENT_LOG_CREATED -> {
                        (onNestedFragmentInterface?.getFragment() as? LogListMainFragment)?.onRefresh(
                            if (!it.getBooleanExtra("LOG_SUCCESS_DEFAULT_PAGE", true))
                                1 else 0
                        )
                    }
                    // Profile photo upload result
                    IntentKeys.NEW_INTENT_PROFILE_UPLOAD -> {
                        // On success both profile images reload and the tint clears through the
                        // Glide listener. On failure the tint set when the preview returned is
                        // cleared directly.
                        if (it.getBooleanExtra("PHOTO_SUCCESS_KEY", false)) {
                            updateUserProfileImage()
                            GlobalUI.globalCustomToast(
                                this, getString(R.string.HC_SUCCESS_UPDATED_ACCOUNT),
                                iconID = R.drawable.ic_check_circle
                            )
                        } else {
                            profileImage_imageView.colorFilter = null
                            userImage_imageView.colorFilter = null
                            GlobalUI.globalCustomToast(this, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG))
                        }
                    }
                    else -> super.onNewIntent(intent)
                }
            }
        }

        super.onNewIntent(intent)
    }

    /**
     * Every handled request code depends on the pager adapter existing. While it is null, all
     * results go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        landingPageFragmentAdapter?.let {
            when (requestCode) {
                // App switcher
                IntentKeys.APP_SELECTION_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK)
                        it.myFragmentSwitcher.changeApp(null)
                }
                // Hotel change
                IntentKeys.CHANGE_HOTEL_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        updateUserHotelData()
                        refreshActivity()
                    }
                }
                // Form web view: its web view fragment reloads on REFRESH_WEB
                IntentKeys.QUICK_ACTION_VIEW_REQUEST_CODE -> it.myFragmentSwitcher.onActivityResult(requestCode, resultCode, data)
                // Camera capture
                IntentKeys.OPEN_NATIVE_CAMERA_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK)
                        // Passes the path saved when the camera was launched, with cameraSelected
                        // set to true.
                        openProfilePhoto(profileUploadFilePath, true)
                }
                // Gallery pick
                IntentKeys.OPEN_PHOTO_GALLERY_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        data?.let {
                            // Passes the picked item's URI as a string. A null data intent is
                            // ignored.
                            openProfilePhoto(it.data.toString())
                        }
                    }
                }
                // Profile photo preview
                IntentKeys.CHANGE_PROFILE_IMAGE_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // Tints both profile images until a Glide load on either view finishes or
                        // fails, or until onNewIntent reports a failed upload.
                        profileImage_imageView.setColorFilter(ContextCompat.getColor(this, R.color.White_00T))
                        userImage_imageView.setColorFilter(ContextCompat.getColor(this, R.color.White_00T))
                    }
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        } ?: super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only request type 201 is handled. If the system says a rationale is due for either
     * permission, the drawer closes and a snackbar with the CAMERA_STORAGE action is shown.
     * Otherwise both permissions are requested under the same code, 201.
     */
    private fun requestPermission(requestType: Int) {
        when (requestType) {
            201 -> {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    ) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // Show an explanation
                    if (drawer_layout.isShown) drawer_layout.closeDrawer(GravityCompat.START)
                    GlobalUI.customEvvoniaSnackBar(
                        this,
                        GlobalUI.COLOR_RED,
                        coordinator_layout,
                        getString(R.string.HC_ACCESS_REQUIRED_FEATURE),
                        GlobalUI.CAMERA_STORAGE,
                        true
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        201
                    )
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // grantResults follows the order of the requested array, so index 0 is CAMERA and index 1
        // is WRITE_EXTERNAL_STORAGE. An empty array, as in a cancelled request, does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            201 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showProfileUploadBottomSheet()
                }
            }
            202 -> {
                // For code 202 only the first result is checked before the app switch is applied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    landingPageFragmentAdapter!!.myFragmentSwitcher.changeApp(null)
                }
            }
        }
    }

    // ==========================
    // On back pressed
    // ==========================
    override fun onBackPressed() {
        // Back presses are handled in priority order: expanded sheet, open drawer, registered
        // nested fragment, home switcher fragment, and finally the exit dialog. Reaching the
        // switcher step requires a HOME registration, because that field is lateinit.
        when {
            isBottomSheetOpen() -> closeBottomSheet()
            drawer_layout.isDrawerOpen(GravityCompat.START) -> drawer_layout.closeDrawer(GravityCompat.START)
            else -> {
                // Check nested fragment first
                onNestedFragmentInterface?.let {
                    if (it.canHandleBackPress()) {
                        // Nested fragment used the back press
                        it.onFragmentBackPressed()
                        return
                    }
                }
                // If nested fragment didn't use the back Press, check current fragment
                if (onFragmentSwitcherInterface.canHandleBackPress())
                    onFragmentSwitcherInterface.onFragmentBackPressed()
                else {
                    // Show exit app alert
                    GlobalUI.getGlobalEvvoniaAlertDialog(this, GlobalUI.ALERT_EXIT).show()
                }
            }
        }
    }

    private fun closeBottomSheetIfOpen() {
        if (isBottomSheetOpen()) closeBottomSheet()
    }

    /**
     * Only the fully expanded state counts as open. A sheet that is dragging, settling or
     * collapsed is treated as closed.
     */
    private fun isBottomSheetOpen() =
        this::bottomSheetBehavior.isInitialized && bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED

    private fun closeBottomSheet() {
        if (this::bottomSheetBehavior.isInitialized) bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Looks up the selected property by selectedPropertyID, and the !! throws if it is not in the
     * map. The drawer icon loads a 0.5 thumbnail and the header icon loads at full scale.
     */
    private fun updateUserHotelData() {
        appInstance?.session?.let { session ->
            session.properties[session.selectedPropertyID]!!.also {
                propertyName_textView.text = it.propertyName
                glideCircleImageLoader(it.brandImageUrl, navHotelIcon_imageView, R.drawable.default_property, 0.5f)
                glideCircleImageLoader(it.brandImageUrl, userProperty_imageView, R.drawable.default_property, 1f)
            }
        }
    }

    private fun updateUserProfileImage() {
        appInstance?.session?.let { session ->
            glideCircleImageLoader(session.profileImageUrl, userImage_imageView, R.drawable.custom_placeholder_circle, 0.5f)
            glideCircleImageLoader(session.profileImageUrl, profileImage_imageView, R.drawable.custom_placeholder_circle, 1f)
        }
    }

    /**
     * thumbnail(scale) first shows a copy at that fraction of full size, then the full image. The
     * result is circle-cropped with the placeholder shown while loading and is cross-faded in.
     * Both listener callbacks return false so Glide still applies the resource or error to the
     * target. For every target, including property icons, they clear the profile tint.
     */
    private fun glideCircleImageLoader(url: String?, target: ImageView, placeHolder: Int, scale: Float) {
        Glide.with(this)
            .asDrawable()
            .thumbnail(scale)
            .load(Uri.parse(url))
            .apply(RequestOptions.placeholderOf(placeHolder))
            .apply(RequestOptions.circleCropTransform())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    profileImage_imageView?.colorFilter = null
                    userImage_imageView?.colorFilter = null
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    profileImage_imageView?.colorFilter = null
                    userImage_imageView?.colorFilter = null
                    return false
                }
            })
            .transition(DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true)))
            .into(target)
    }

    /**
     * Reuses an existing adapter and jumps to page 0 without animation.
     */
    private fun loadDefaultApp() {
        if (landingPageFragmentAdapter == null)
            landingPageFragmentAdapter = LandingPageFragmentAdapter(supportFragmentManager)
        landingFragment_viewPager.adapter = landingPageFragmentAdapter
        landingFragment_viewPager.setCurrentItem(0, false)
    }

    /**
     * Fragments register themselves here. "HOME" sets the switcher used by back presses, "NESTED"
     * sets the nested one, and any other page string is ignored. Both are stored in the companion
     * object and shared across instances.
     */
    fun setOnFragmentBackPressedInterface(fragmentInterface: OnFragmentInteraction, page: String) {
        when (page) {
            "HOME" -> onFragmentSwitcherInterface = fragmentInterface
            "NESTED" -> onNestedFragmentInterface = fragmentInterface
        }
    }

    /**
     * Closes the sheet, then opens the preview screen with the path or URI. Its result returns
     * under CHANGE_PROFILE_IMAGE_REQUEST_CODE.
     */
    private fun openProfilePhoto(filePath: String, cameraSelected: Boolean = false) {
        closeBottomSheetIfOpen()
        Intent(this, ProfilePhotoUploadActivity::class.java).apply {
            putExtra(ProfilePhotoUploadActivity.PHOTO_PATH, filePath)
            putExtra("CAMERA_SELECTED", cameraSelected)
            startActivityForResult(this, IntentKeys.CHANGE_PROFILE_IMAGE_REQUEST_CODE)
        }
    }

    /**
     * Expands the sheet only from the collapsed or hidden state, so a call while it is already
     * open or moving does nothing.
     */
    private fun showProfileUploadBottomSheet() {
        if (this::bottomSheetBehavior.isInitialized && (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED || bottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN)) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Shared by every instance of this activity. These values survive refreshActivity's
     * finish-and-restart.
     */
    companion object {
        const val SHORTCUT_INTENT = "SHORTCUT_INTENT"
        const val LANDING_NEW_INTENT = "LANDING_NEW_INTENT"

        /**
         * Holds the time of the last profile check for the 25000 ms throttle. Each init resets it
         * to the current time.
         */
        private var lastOnDutyStatusCheck: Long = 0

        lateinit var drawerListener: DrawerLayout.DrawerListener

        // Global interface that can point to the current base fragment switcher
        // Used to handle the back press at level of the apps / home fragments
        private lateinit var onFragmentSwitcherInterface: OnFragmentInteraction
        /**
         * Nullable, so the back-press handler skips the nested step until a "NESTED" fragment
         * registers.
         */
        private var onNestedFragmentInterface: OnFragmentInteraction? = null
    }

    /* ============================================================ */
    /* Listeners */

    private val onCheckChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        GlobalUI.defaultVibrate(this)
        // Every programmatic isChecked change in this class detaches the listener first, so only
        // the user's own toggles reach this call.
        changeOnDutyStatus(isChecked)
    }
}
