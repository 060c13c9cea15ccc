package com.evvonia.nativeandroid.utils

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.activities_settings.SettingsLoginActivities

/**
 * Handles the fingerprint authentication.
 */
class FingerprintHandler
/**
 * Constructor
 *
 * @param context           The context that used to access system services.
 * @param fingerPrintView   reference to the layout
 * @param fingerprintManager is the object that manages the fingerprint authentication.
 * @param cryptoObject      is the object related to the cryptography used for the fingerprint authentication.
 */
    (
    /**
     * reference to the activity
     */
    private val context: Context,
    /**
     * reference to the layout
     */
    private val fingerPrintView: View?,
    private val fingerprintManager: FingerprintManager,
    /**
     * object related to the cryptography.
     */
    private val cryptoObject: FingerprintManager.CryptoObject,
    private val loginPage: Boolean) : FingerprintManager.AuthenticationCallback() {

    // Set when stopListening cancels the scan, so the resulting cancel error is not shown to the
    // user.
    private var mSelfCancelled = false

    // The signal enables you to receive a notification if the user cancels an operation.
    // You can create a CancellationSignal object and call its cancel() method if the
    // user cancels the fingerprint scanner before authentication is finished.
    private var signal: CancellationSignal? = null

    fun startAuthentication() {
        // Reset so that a stop from an earlier session does not hide errors from this one.
        mSelfCancelled = false

        // A cancelled CancellationSignal stays cancelled, so each start needs a new one.
        signal = CancellationSignal()
        try {
            fingerprintManager.authenticate(cryptoObject, signal, 0 /* flags */, this, null)
        } catch (se: SecurityException) {
            se.printStackTrace()
        }

    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)

        // Skipped on the login page and after our own cancel. A lockout switches the title to
        // HC_FINGERPRINT_LOGIN. Showing the alert requires context to be SettingsLoginActivities.
        if (!mSelfCancelled && !loginPage) {
            // Lockouts ask the user to log in another way
            val alertTitle: String = context.getString(
                    if (errorCode != FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                            && errorCode != FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) R.string.HC_PLEASE_TRY_AGAIN
                    else R.string.HC_FINGERPRINT_LOGIN)
            (context as SettingsLoginActivities).showFingerPrintAlert(alertTitle, errString as String)
        }
    }

    // Help is recoverable and the scan keeps running. It shows the same alert as a failure.
    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
        super.onAuthenticationHelp(helpCode, helpString)
        if (!loginPage) {
            val alertTitle = context.getString(R.string.HC_PLEASE_TRY_AGAIN)
            (context as SettingsLoginActivities).showFingerPrintAlert(alertTitle, helpString as String)
        }
    }

    /**
     * Called when an auth is succeeded
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {

        // Without a view, success updates nothing and allowFingerprint is never called.
        if (fingerPrintView != null) {
            fingerPrintView.findViewById<TextView>(R.id.result_display)
                    .text = fingerPrintView.context.getString(R.string.HC_SUCCESS_UPPERCASE)
            fingerPrintView.findViewById<LottieAnimationView>(R.id.fingerprint_animation)
                    .visibility = View.GONE
            fingerPrintView.findViewById<LottieAnimationView>(R.id.fingerprint_check_animation)
                    .visibility = View.VISIBLE
            fingerPrintView.findViewById<LottieAnimationView>(R.id.fingerprint_check_animation)
                    .playAnimation()
            (fingerPrintView.context as SettingsLoginActivities).allowFingerprint()
        }
    }

    // A finger was read but not recognized. Listening continues, unlike onAuthenticationError.
    override fun onAuthenticationFailed() {
        if (!loginPage) {
            val alertTitle = context.getString(R.string.HC_PLEASE_TRY_AGAIN)
            val alertMsg = context.getString(R.string.HC_FINGERPRINT_UNRECOGNIZED)
            (context as SettingsLoginActivities).showFingerPrintAlert(alertTitle, alertMsg)
        }
    }

    fun stopListening() {
        // Does nothing if authentication was never started.
        if (signal != null) {
            mSelfCancelled = true
            signal!!.cancel()
        }
    }
}
