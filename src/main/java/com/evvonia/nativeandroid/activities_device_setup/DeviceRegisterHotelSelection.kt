/*
 * Lets the user choose a primary property for a shared device, then registers that device with the
 * server. The layout is set in onCreate, while the listeners and the property label are set up
 * later in onPostCreate through init. The property picker opens a list screen for a result, and a
 * RESULT_OK reply re-reads the label from the session's selectedPropertyID. Continue sends a
 * create-device request built from stored preferences and the in-memory session. On success it
 * saves the device state to prefs and replaces the task with DeviceRegisteredActivity; on failure
 * or no network it shows a red snackbar and restores the button.
 */
package com.evvonia.nativeandroid.activities_device_setup

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.activities_settings.DefaultListActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.Property
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import com.evvonia.nativeandroid.views.EvvoniaActivity
import kotlinx.android.synthetic.main.activity_device_register_property_selection.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceRegisterHotelSelection: EvvoniaActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_register_property_selection)
    }

    /**
     * init runs here, after setContentView has run in onCreate, so the synthetic view references
     * it uses resolve to the inflated layout.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        init()
    }

    private fun init() {
        continue_button.setOnClickListener(this)
        back_imageButton.setOnClickListener(this)
        propertySelect_button.setOnClickListener(this)

        // Fills the label with the property already selected in the session, before the user picks
        // another.
        updateHotel()
    }

    override fun onClick(v: View) {
        GlobalUI.defaultVibrate(this)

        when(v.id) {
            R.id.back_imageButton -> onBackPressed()
            R.id.propertySelect_button -> {
                val intent = Intent(this, DefaultListActivity::class.java)
                // "HOTELS" tells the list screen which list to show, and the reply comes back to
                // onActivityResult under the same request code.
                intent.putExtra("INTENT_CASE", "HOTELS")
                startActivityForResult(intent, IntentKeys.CHANGE_HOTEL_REQUEST_CODE)
            }
            R.id.continue_button -> {
                // The request is sent only when a connection is reported; otherwise nothing
                // changes except the red snackbar.
                if(NetworkStatus.isConnected(this)) {
                    createDevice()
                } else
                    GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, layout, getString(R.string.HC_OOPS_CHECK_INTERNET_CONNECTION), null, true)
            }
        }
    }

    private fun createDevice() {
        // Device is named after the selected property, or the first known property if it is missing
        val properties: HashMap<Int, Property> = appInstance!!.session!!.properties
        val deviceName = if (properties.containsKey(appInstance!!.session!!.selectedPropertyID))
            properties[appInstance!!.session!!.selectedPropertyID]!!.propertyName
        else
            properties[properties.iterator().next().key]!!.propertyName

        // prim_property is always the session's selectedPropertyID, even when deviceName came from
        // the fallback property; owner and logged_user_id both get the session user ID, and info
        // joins the two stored endpoints with a pipe, so endpoints "a" and "b" give "a|b".
        val params = hashMapOf(
                "udid" to myPrefs.deviceUDID, "device_token" to myPrefs.firebaseToken, "prim_property" to appInstance!!.session!!.selectedPropertyID.toString(),
                "dep_id" to appInstance!!.session!!.departmentID.toString(), "name" to deviceName, "owner" to appInstance!!.session!!.userId.toString(),
                "logged_user_id" to appInstance!!.session!!.userId.toString(),
                "app_version" to DataHandler.getVersionName(this), "app_version_code" to DataHandler.getVersionCode(this).toString(), "model" to android.os.Build.MODEL, "os_version" to android.os.Build.VERSION.RELEASE, "device_type" to "A",
                "info" to myPrefs.envEndPoint + "|" + myPrefs.apiEndPoint, "personal_device" to "0", "ip_address" to DataHandler.getIpAddress())

        // Disabling the button and swapping its label for the progress animation stops a second
        // request while this one is pending; onApiFailed undoes these steps.
        continue_button.setClickable(false)
        progressBar.setVisibility(View.VISIBLE)
        progressBar.playAnimation()
        continue_button.text = ""

        val apiService = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_CREATE_DEVICE).create(RetrofitInterfaces::class.java)
        val call = apiService.createDevice(appInstance!!.session!!.token, params)

        call.enqueue(object : Callback<HashMap<String, Any>> {

            override fun onResponse(call: Call<HashMap<String, Any>>?, response: Response<HashMap<String, Any>>?) {
                // Only status 200 counts as success, so any other 2xx code takes the failure
                // branch.
                if (response!!.isSuccessful && response.code() == 200) {
                    progressBar.cancelAnimation()
                    progressBar.visibility = View.INVISIBLE
                    check_imageView.visibility = View.VISIBLE

                    (check_imageView.drawable as AnimatedVectorDrawable).start()

                    val map = response.body()
                    myPrefs.apply {
                        userAuthenticated = true
                        deviceIsPersonal = false
                        deviceOwnershipSet = true
                        deviceDisplayName = deviceName
                        // The body's "id" entry is cast to Int and becomes the stored deviceId.
                        deviceId = map!!["id"] as Int
                        // The session's user name and password are copied as stored credentials
                        // only when appInstance is present.
                        if (appInstance != null) {
                            userAuthUsername = appInstance!!.session!!.userName
                            userAuthToken = appInstance!!.session!!.password!!
                        }
                    }

                    LOGGER.fabricNewRegistration("SHARED_DEVICE", appInstance!!.session!!.userId)
                    FirebaseAnalytics.getInstance(this@DeviceRegisterHotelSelection).setUserProperty("device_type", "SHARED_DEVICE")

                    // DEVICE_TYPE false makes the next screen show the shared-device text, and
                    // CLEAR_TASK with NEW_TASK removes this setup flow from the back stack.
                    startActivity(Intent(this@DeviceRegisterHotelSelection, DeviceRegisteredActivity::class.java)
                            .putExtra("DEVICE_TYPE", false).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    overridePendingTransition(R.animator.rl_enter_end, R.animator.rl_enter_start)
                    finish()
                } else {
                    // A non-200 reply logs its status code, while a transport failure below logs
                    // the exception message or "999"; both then reset the UI through onApiFailed.
                    LOGGER.fabricFailedApi("POST_CREATE_DEVICE", response.code().toString(), appInstance!!.session!!.userId)
                    onApiFailed()
                }
            }

            override fun onFailure(call: Call<HashMap<String, Any>>?, t: Throwable?) {
                LOGGER.fabricFailedApi("POST_CREATE_DEVICE", t?.message ?: "999", appInstance!!.session!!.userId)
                onApiFailed()
            }
        })
    }

    /**
     * Shows the generic error and restores the button, its label and the hidden progress bar, so
     * the user can retry.
     */
    private fun onApiFailed() {
        GlobalUI.customEvvoniaSnackBar(this, GlobalUI.COLOR_RED, layout, getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG), null, true)
        continue_button.setClickable(true)
        progressBar.setVisibility(View.INVISIBLE)
        continue_button.text = getString(R.string.HC_CONTINUE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or unrelated results leave the label as it is; updateHotel reads the choice
        // from the session, not from data.
        if(requestCode == IntentKeys.CHANGE_HOTEL_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            updateHotel()
    }

    private fun updateHotel() {
        val primPropName: String = appInstance!!.session!!.properties[appInstance!!.session!!.selectedPropertyID]!!.propertyName
        primProperty_textView.text = primPropName
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // The exit animation is applied right after the default back handling finishes this
        // screen.
        overridePendingTransition(R.animator.lr_exit_start, R.animator.lr_exit_end)
    }
}
