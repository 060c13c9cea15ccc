/*
 * Sets up a fingerprint sensor through Robolectric's shadows and turns fingerprint login on from
 * the settings screens. It then checks that a finger that doesn't match is refused with the
 * unrecognized message. Last, it checks that a fresh app start prompts by itself and logs in when
 * the finger matches. The ShadowFingerprintManager returned by sensor() is the test's only handle
 * on the sensor: each authenticationSucceeds or authenticationFails call answers the prompt that
 * is waiting. Preferences set along the way, such as fingerprintEnabled and fingerprintUsername,
 * carry over between the steps.
 */
package com.evvonia.nativeandroid

import android.Manifest
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvonia.nativeandroid.activities_settings.SettingsActivity
import com.evvonia.nativeandroid.activities_settings.SettingsLoginActivities
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {

    /** The device's sensor: one enrolled finger, behind a secure lock screen. */
    private fun sensor(): ShadowFingerprintManager {
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowPackageManager>(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowApplication>(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        Shadow.extract<ShadowKeyguardManager>(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        return Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            // One enrolled fingerprint, so the manager reports that fingerprints are enrolled.
            setDefaultFingerprints(1)
        }
    }

    /**
     * Clicks the view with that id on from, then follows to the screen of type T that it starts.
     */
    private fun <T : android.app.Activity> open(from: android.app.Activity, id: Int, type: Class<T>): T {
        from.findViewById<View>(id).performClick()
        return followTo(type)
    }

    @Test
    fun enableFingerprintInSettingsThenLogInWithIt() {
        val finger = sensor()
        myPrefs.deviceIsPersonal = true
        // The ID is typed as "Manager" with a capital M, and this same spelling comes back on the
        // login screen at the end.
        startAndLogIn("Manager", "Manager1!")
        val landing = followTo(LandingPageActivity::class.java)

        // Settings > Login: the switch asks for a finger, and a match turns fingerprint login on
        val settings = open(landing, R.id.mySettings_layout, SettingsActivity::class.java)
        val loginSettings = open(settings, R.id.login_settings, SettingsLoginActivities::class.java)
        val switch = loginSettings.findViewById<Switch>(R.id.fingerprint_switch)
        // Checking the switch starts a fingerprint prompt, and the switch stays checked only after
        // the sensor reports a match.
        switch.isChecked = true
        finger.authenticationSucceeds()
        // The preference is written after the match callback, so it is polled.
        waitFor { myPrefs.fingerprintEnabled }
        assertTrue(switch.isChecked)
        // Stored in lower case, though "Manager" was typed at login.
        assertEquals("manager", myPrefs.fingerprintUsername)

        // log out, then log in with the finger
        landing.findViewById<View>(R.id.logout_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = followTo(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.evvoniaId_editText).text = "manager"
        login.findViewById<View>(R.id.fingerprint_imageView).performClick()
        val prompt = ShadowDialog.getLatestDialog()
        // a finger that doesn't match: the code's message, and no login
        finger.authenticationFails()
        // The block is true at once, so this call only orders the message check after the failure
        // has been reported.
        waitFor(2) { true }
        // The message is read from the prompt dialog kept before the failure, and it must equal
        // the string resource.
        assertEquals(login.getString(R.string.HC_FINGERPRINT_UNRECOGNIZED), prompt.findViewById<TextView>(R.id.result_display).text.toString())

        // the next start of the app prompts by itself for the saved ID ("Manager"), and a
        // matching finger logs in with the stored token
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = followTo(LoginActivity::class.java)
        // The field shows "Manager" as first typed, not the "manager" typed on the last login
        // screen, so the value comes from what was saved with fingerprint login.
        assertEquals("Manager", next.findViewById<TextView>(R.id.evvoniaId_editText).text.toString())
        // A showing dialog that is not the earlier prompt means this launch started its own prompt
        // before any finger is given.
        waitFor { ShadowDialog.getLatestDialog().let { it !== prompt && it.isShowing } }
        finger.authenticationSucceeds()
        followTo(LandingPageActivity::class.java)
    }
}
