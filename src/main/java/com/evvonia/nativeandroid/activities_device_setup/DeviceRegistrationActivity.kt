/*
 * Registers this device with the server as either a personal or a shared device for the signed-in
 * user, and saves the registration state locally when the server accepts it. onClick sends each
 * choice either to createDevice or, for a shared device with several properties, to
 * DeviceRegisterHotelSelection. createDevice locks the controls, animates the chosen row and posts
 * the device details asynchronously. Its callback either stores preferences and opens
 * DeviceRegisteredActivity as a new task, or calls onApiFailed to unlock the screen. Every step
 * reads the session held by the application instance.
 */
package com.evvonia.nativeandroid.activities_device_setup

import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.views.EvvoniaActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceRegistrationActivity : EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_registration)
    }

    /**
     * init runs here rather than in onCreate, once the layout set there has been inflated, so the
     * three views it looks up already exist.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    private fun init() {
        findViewById<RelativeLayout>(R.id.shared_button).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.personal_button).setOnClickListener(this)
        findViewById<ImageButton>(R.id.back_imageButton).setOnClickListener(this)
    }

    /**
     * Every click vibrates first, the back button included.
     */
    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(this)
        val context = this@DeviceRegistrationActivity

        when (v.id) {
            R.id.back_imageButton -> onBackPressed()
            // A personal registration needs a network connection; when offline, a red snackbar is
            // shown on the root layout and nothing is sent.
            R.id.personal_button -> if (NetworkStatus.isConnected(context)){
                createDevice(true)
            }else GlobalUI.customEvvoniaSnackBar(context, GlobalUI.COLOR_RED, findViewById<RelativeLayout>(R.id.layout),
                    getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
            R.id.shared_button -> {
                val session = (application as AppInstance).session!!
                when {
                    // With more than one property the user must pick one on the next screen, and
                    // connectivity is not checked on that path; with one property, the device is
                    // created here if online.
                    session.properties.size > 1 -> {
                        startActivity(Intent(context, DeviceRegisterHotelSelection::class.java))
                        overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                    }
                    NetworkStatus.isConnected(context) -> createDevice(false)
                    else -> GlobalUI.customEvvoniaSnackBar(context, GlobalUI.COLOR_RED, findViewById<RelativeLayout>(R.id.layout),
                            getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
                }
            }
        }
    }

    /**
     * Builds the form body, disables the screen and posts it; fIsPersonal picks which row animates
     * and sends personal_device as "1" or "0". The body sends selectedPropertyID as prim_property,
     * while the shared device name comes from primPropertyID, and info joins the environment and
     * API endpoints with "|".
     */
    private fun createDevice(fIsPersonal: Boolean) {
        // Create fDeviceName
        val fDeviceName = if (!fIsPersonal) {
            val session = appInstance!!.session!!
            val mHotels = session.properties
            // If primPropertyID is a key in properties, that property's name is used; otherwise
            // the first entry in the map's iteration order supplies it. A personal device is named
            // "firstName lastName", for example "Ana Lee".
            val primId = session.primPropertyID
            (if(mHotels.containsKey(primId)) mHotels[primId] else ArrayList(mHotels.entries)[0].value)!!.propertyName
        } else appInstance!!.session!!.firstName + " " + appInstance!!.session!!.lastName

        // Body Params
        val bodyParams = hashMapOf(
                Pair("udid", myPrefs.deviceUDID),
                Pair("device_token", myPrefs.firebaseToken) ,
                Pair("prim_property", appInstance!!.session!!.selectedPropertyID.toString() ),
                Pair("dep_id", appInstance!!.session!!.departmentID.toString() ) ,
                Pair("name", fDeviceName) ,
                Pair("owner", appInstance!!.session!!.userId.toString() ) ,
                Pair("logged_user_id", appInstance!!.session!!.userId.toString() ) ,
                Pair("app_version", DataHandler.getVersionName(this@DeviceRegistrationActivity)),
                Pair("app_version_code", DataHandler.getVersionCode(this@DeviceRegistrationActivity).toString() ),
                Pair("model", Build.MODEL) ,
                Pair("os_version", Build.VERSION.RELEASE) ,
                Pair("device_type", "A" ) ,
                Pair("info", "${myPrefs.envEndPoint}|${myPrefs.apiEndPoint}" ) ,
                Pair("personal_device", if(fIsPersonal) "1" else "0" ),
                Pair("ip_address", DataHandler.getIpAddress())
        )
        // Adjust UI controls
        findViewById<RelativeLayout>(R.id.shared_button).isClickable = false
        // All three controls stay unclickable for the whole request, so a second registration or
        // back navigation cannot start meanwhile; onApiFailed re-enables them, and success
        // finishes the activity instead.
        findViewById<RelativeLayout>(R.id.personal_button).isClickable = false
        findViewById<ImageButton>(R.id.back_imageButton).isClickable = false

        // Only the chosen row swaps its arrow for the Lottie progress animation; the other row is
        // left unchanged.
        if (!fIsPersonal) {
            findViewById<ImageView>(R.id.shared_arrow).visibility = View.INVISIBLE
            findViewById<LottieAnimationView>(R.id.shared_progressBar).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.shared_progressBar).playAnimation()
        } else {
            findViewById<ImageView>(R.id.personal_arrow).visibility = View.INVISIBLE
            findViewById<LottieAnimationView>(R.id.personal_progressBar).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.personal_progressBar).playAnimation()
        }

        // Make post request
        val restAPI = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_CREATE_DEVICE).create(RetrofitInterfaces::class.java)

        // The session token goes in the call alongside the body map; Retrofit on Android delivers
        // this callback on the main thread, so the view updates below run on the UI thread.
        restAPI.createDevice(this@DeviceRegistrationActivity.appInstance!!.session!!.token, bodyParams).enqueue(object :Callback<HashMap<String, Any>?>{
            override fun onFailure(call: Call<HashMap<String, Any>?>, t: Throwable?) {
                // A network failure with no message is logged with the code "999".
                LOGGER.fabricFailedApi("POST_CREATE_DEVICE", t?.message?:"999", this@DeviceRegistrationActivity.appInstance!!.session!!.userId)
                onApiFailed(fIsPersonal )
            }

            override fun onResponse(call: Call<HashMap<String, Any>?>, response: Response<HashMap<String, Any>?>) {
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // goes to the failure branch.
                if(response.isSuccessful && response.code() == 200){
                    if (!fIsPersonal) {
                        findViewById<LottieAnimationView>(R.id.shared_progressBar).cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.shared_progressBar).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.sharedCheck_imageView).visibility = View.VISIBLE
                        (findViewById<ImageView>(R.id.sharedCheck_imageView).drawable as AnimatedVectorDrawable).start()
                    } else {
                        findViewById<LottieAnimationView>(R.id.personal_progressBar).cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.personal_progressBar).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.personalCheck_imageView).visibility = View.VISIBLE
                        (findViewById<ImageView>(R.id.personalCheck_imageView).drawable as AnimatedVectorDrawable).start()
                    }

                    // Save registration state
                    myPrefs.userAuthenticated = true
                    // These preferences are written before the response body is read, so they are
                    // already saved if reading the id below throws.
                    myPrefs.deviceIsPersonal = fIsPersonal
                    myPrefs.deviceOwnershipSet = true
                    myPrefs.deviceDisplayName = fDeviceName

                    // The body must be present and hold an Int under "id"; a null body, a missing
                    // key or another type throws here.
                    val serverResponse = response.body()!!
                    myPrefs.deviceId = serverResponse["id"]!! as Int

                    // The login name and password are copied into preferences only when
                    // appInstance is set, and the session password must not be null there.
                    if(appInstance != null) {
                        myPrefs.userAuthUsername = appInstance!!.session!!.userName
                        myPrefs.userAuthToken = appInstance!!.session!!.password!!

                        val logType = if (fIsPersonal) "PERSONAL_DEVICE" else "SHARED_DEVICE"
                        LOGGER.fabricNewRegistration(logType, appInstance!!.session!!.userId)
                    }

                    // Tags the analytics user with the device type just registered.
                    FirebaseAnalytics
                            .getInstance(this@DeviceRegistrationActivity)
                            .setUserProperty("device_type", if (!fIsPersonal) "SHARED_DEVICE" else "PERSONAL_DEVICE")

                    val intent = Intent(this@DeviceRegistrationActivity, DeviceRegisteredActivity::class.java)
                    // putExtra returns the same intent, so the flags land on it; CLEAR_TASK with
                    // NEW_TASK empties the back stack, so back cannot return to this setup flow.
                    // DEVICE_TYPE is true for a personal device.
                    intent.putExtra("DEVICE_TYPE", fIsPersonal).flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                    finish()
                }else{
                    // A non-200 reply logs its status code, for example "500", and then follows
                    // the same recovery as a network failure.
                    LOGGER.fabricFailedApi("POST_CREATE_DEVICE", response.code().toString(), this@DeviceRegistrationActivity.appInstance!!.session!!.userId)
                    onApiFailed(fIsPersonal)
                }
            }
        })
    }

    /**
     * Undoes createDevice's UI changes for the row that was chosen: the controls become clickable,
     * the spinner stops and hides, and the arrow returns. The check image is left untouched, since
     * it is only shown on success.
     */
    private fun onApiFailed(fIsPersonal: Boolean){
        // Enable controls again
        findViewById<RelativeLayout>(R.id.shared_button).isClickable = true
        findViewById<RelativeLayout>(R.id.personal_button).isClickable = true
        findViewById<ImageButton>(R.id.back_imageButton).isClickable = true

        if (!fIsPersonal) {
            findViewById<LottieAnimationView>(R.id.shared_progressBar).cancelAnimation()
            findViewById<ImageView>(R.id.shared_arrow).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.shared_progressBar).visibility = View.INVISIBLE
        } else {
            findViewById<LottieAnimationView>(R.id.personal_progressBar).cancelAnimation()
            findViewById<ImageView>(R.id.personal_arrow).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.personal_progressBar).visibility = View.INVISIBLE
        }

        // Display snackbar
        GlobalUI.customEvvoniaSnackBar(this@DeviceRegistrationActivity, GlobalUI.COLOR_RED,
                findViewById(R.id.layout), getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
    }

    /**
     * Leaving uses the left-to-right exit animations, the reverse of the enter animations used
     * when this screen opens the next one.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }
}
