/*
 * Runs the login screen's state. It exposes LiveData that the UI observes for login progress and
 * fingerprint readiness, plus plain fields the UI reads once those states change. The constructor
 * checks permission, hardware and stored preferences to choose the first fingerprint state, and
 * checks whether a stored update config names a newer build. authenticateUser sends the
 * credentials to the login gateway asynchronously; on success it installs the session and writes
 * many preferences before it signals success. setUpBioPrompt builds the key store and cipher and
 * sorts the device into a readiness state.
 */
package com.evvonia.nativeandroid.view_models

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.AndroidVersion
import com.evvonia.nativeandroid.models.LoginObject
import com.evvonia.nativeandroid.models.Session
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.EvvoniaErrorCodes
import com.evvonia.nativeandroid.utils.FingerPrintReadyState
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.myPrefs

import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.security.KeyStore
import java.util.Calendar

import javax.crypto.Cipher

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each login call moves this from STATE_LOADING to STATE_SUCCESS or STATE_ERROR. responseCode,
     * devErrorMessage and clearPassword are assigned before the value is set, so observers can
     * read them when the state changes.
     */
    var LOGIN_STATE: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds the HTTP status. When a 200 body carries an "ERROR" key, it is replaced by an
     * EvvoniaErrorCodes value.
     */
    var responseCode = 0
    var isDeviceRegistered = false
    var devErrorMessage = ""
    /**
     * Set true at the start of every login. Only non-401 HTTP failures reset it to false, so a 401
     * or a call failure leaves it true.
     */
    var clearPassword = false

    ///////////////////////////////////////////////////////////////////////////
    // Biometrics variables
    ///////////////////////////////////////////////////////////////////////////
    var loginMethodIsBio = false
    var isBioListening = false
    var isBioSelfCanceled = false
    var cipher: Cipher? = null
    private var keyStore: KeyStore? = null
    var cancellationSignal: CancellationSignal? = null
    var fingerprintManager: FingerprintManagerCompat? = null
    var BIOMETRIC_STATE = MutableLiveData<Int>()
    var isBioMetricAllowed = MutableLiveData<Boolean>()
    /**
     * Read once at construction. Both init and setUpBioPrompt gate on it.
     */
    private val hasBioHardware: Boolean = application.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
    ///////////////////////////////////////////////////////////////////////////
    // Update variables
    ///////////////////////////////////////////////////////////////////////////
    var androidVersion: AndroidVersion? = null
    var updateAvailable = false

    init {
        LOGIN_STATE.value = LoadingState.STATE_DEFAULT
        isBioMetricAllowed.value =  (ActivityCompat.checkSelfPermission(getApplication<Application>(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
        // STATE_SETTING_UP requires the hardware feature, the granted permission and a personal
        // device together. If any is missing, the state is STATE_DEFAULT.
        BIOMETRIC_STATE.value =  if(hasBioHardware && isBioMetricAllowed.value == true && myPrefs.deviceIsPersonal) FingerPrintReadyState.STATE_SETTING_UP else FingerPrintReadyState.STATE_DEFAULT

        //Update check
        androidVersion = if (!myPrefs.updateConfig.isBlank()) Gson().fromJson(myPrefs.updateConfig, AndroidVersion::class.java) else null
        // For example, a stored versionCode of 42 against an installed 41 gives true. A blank
        // config leaves androidVersion null and this false.
        updateAvailable = if (androidVersion != null){
            androidVersion!!.versionCode > DataHandler.getVersionCode(application)
        } else false
    }

    fun authenticateUser(username: String, password: String, token: String, isFingerPrint: Boolean) {
        LOGIN_STATE.value = LoadingState.STATE_LOADING
        loginMethodIsBio = isFingerPrint
        clearPassword = true
        // For fingerprint logins the stored token is sent in the password slot.
        val login = LoginObject(getApplication<Application>(),username, if (isFingerPrint)  token else password, isFingerPrint)

        RetrofitController.getContextRetrofit(getApplication<Application>(), EvvoniaApiTags.POST_LOGIN_GATEWAY).create(RetrofitInterfaces::class.java).loginGateway(login).enqueue(object : Callback<HashMap<String, Any>> {

            // A network or conversion failure leaves responseCode at its previous value and
            // clearPassword true.
            override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                LOGIN_STATE.value = LoadingState.STATE_ERROR
            }

            override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>) {

                responseCode = response.code()

                if(responseCode == HTTP_OK){

                    // With a 200 status the body is assumed present; a null body throws here.
                    val loginData = response.body()!!
                    if (!loginData.containsKey("ERROR")) {

                        // The converter is expected to have placed a Session object under
                        // "session" and a string under "device_id".
                        val session = loginData["session"] as Session
                        val qDeviceId = loginData["device_id"] as String
                        session.completeUser(login)
                        getApplication<AppInstance>().session = session

                        // set these here when initiating user session
                        isDeviceRegistered = qDeviceId.lowercase() != "false"
                        val time = Calendar.getInstance().timeInMillis
                        myPrefs.userTTL = time
                        myPrefs.userLoginTime = time
                        myPrefs.lastUser = username
                        myPrefs.loginCount = myPrefs.loginCount + 1

                        //Shift Preference
                        if (session.onDutyPreference == EvvoniaApiTags.ON_DUTY_PREF_AUTO) {
                            myPrefs.dutyStatus = true
                        } else if (session.onDutyPreference == EvvoniaApiTags.ON_DUTY_PREF_NEVER) {
                            myPrefs.dutyStatus = session.onDutyStatus
                        }


                        // The fingerprint token is refreshed only when fingerprint login is
                        // enabled and bound to this same user id.
                        if (myPrefs.fingerprintEnabled && myPrefs.fingerprintId == session.userId.toString()) { //Check if fingerprint is enabled from the shared Pref
                            myPrefs.fingerprintToken = session.password!!
                        }
                        if (!myPrefs.deviceOwnershipSet) { myPrefs.deviceOwnershipSet = true }

                        myPrefs.deviceId = if (isDeviceRegistered) qDeviceId.toInt() else 0
                        myPrefs.userAuthenticated = true
                        myPrefs.userAuthUsername = session.userName
                        myPrefs.userAuthToken = session.password!!

                        LOGGER.fabricLoginEvent(if (isFingerPrint) "FINGERPRINT" else "DEFAULT", true, username)
                        LOGIN_STATE.value = LoadingState.STATE_SUCCESS

                    } else {
                        // "NULL_PROPERTIES" maps to LOGIN_PROPERTY, and any other error text maps
                        // to GENERAL_ERROR. The raw text is kept for developers.
                        responseCode = if(loginData["ERROR"] == "NULL_PROPERTIES") EvvoniaErrorCodes.LOGIN_PROPERTY else EvvoniaErrorCodes.GENERAL_ERROR
                        devErrorMessage = loginData["ERROR"] as String
                        LOGIN_STATE.value = LoadingState.STATE_ERROR
                    }

                } else {
                    // A 401 is not logged as a failure event, and it keeps clearPassword true.
                    if(responseCode != HTTP_UNAUTHORIZED) {
                        LOGGER.fabricLoginFailEvent(if (isFingerPrint)  "FINGERPRINT" else "DEFAULT", username, responseCode)
                        clearPassword = false
                    }
                    LOGIN_STATE.value = LoadingState.STATE_ERROR
                }
            }
        })
    }

    fun setUpBioPrompt(){
        BIOMETRIC_STATE.value = FingerPrintReadyState.STATE_SETTING_UP
        val sysCon = getApplication<Application>()
        fingerprintManager = FingerprintManagerCompat.from(getApplication<Application>())
        if (fingerprintManager != null ){
            keyStore = DataHandler.generateKey()
            if (keyStore != null) {
                cipher = DataHandler.getCipher(keyStore!!)
            }
            if(fingerprintManager!!.isHardwareDetected && hasBioHardware) {
                val keyguardManager = sysCon.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                if(keyguardManager.isKeyguardSecure) {
                    if (keyStore != null && cipher != null) {
                        // READY means fingerprints are enrolled. AVAILABLE means the hardware,
                        // keyguard and key all work but no fingerprint is enrolled yet.
                        BIOMETRIC_STATE.value = if(fingerprintManager!!.hasEnrolledFingerprints()) FingerPrintReadyState.STATE_READY else FingerPrintReadyState.STATE_AVAILABLE
                    }else {
                        BIOMETRIC_STATE.value = FingerPrintReadyState.STATE_FAILURE
                    }
                } else {
                    BIOMETRIC_STATE.value = FingerPrintReadyState.STATE_FAILURE
                }
            } else {
                // FAILURE covers missing hardware, an insecure keyguard and a missing key or
                // cipher, so observers cannot tell these apart.
                BIOMETRIC_STATE.value = FingerPrintReadyState.STATE_FAILURE
            }
        }

    }

}
