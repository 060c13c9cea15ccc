/*
 * Drives the settings screens end to end as the manager and checks every change in two places: the
 * user record held in the portal server's data, and the app's session or stored preferences.
 * Screens are opened by clicking their row and closed by waiting for them to finish. The open and
 * closes helpers then replay the pause, stop, restart and resume calls Android would make when one
 * screen covers another. The steps depend on each other: the email and phone saved earlier are
 * read back on the settings screen, and the password changed midway is the one the final login
 * must use.
 */
package com.evvonia.nativeandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evvonia.nativeandroid.activities_settings.*
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.AppInstance
import org.robolectric.RuntimeEnvironment
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.gson.JsonObject
import org.junit.Assert.*
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MySettingsTest {

    /**
     * Locks the data object itself while searching, so the lookup does not run during a write made
     * under the same lock; first throws NoSuchElementException if no user is named manager.
     */
    private fun manager(): JsonObject = synchronized(Portal.server.data()) {
        Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "manager" }
    }

    /**
     * The !! makes any step that reads the session fail at once if no user is logged in.
     */
    private fun session() = (RuntimeEnvironment.getApplication() as AppInstance).session!!

    /**
     * Gives the digest as upper-case hex, two characters per byte, so any input yields 40
     * characters; the string is encoded with Kotlin's default UTF-8 and compared with the stored
     * password_sha1.
     */
    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }

    /**
     * Clicks the row, waits for an activity of the given type, and only then pauses and stops the
     * screen underneath, matching the order Android uses.
     */
    private fun <T : android.app.Activity> open(from: android.app.Activity, id: Int, type: Class<T>): T {
        from.findViewById<View>(id).performClick()
        return followTo(type).also {
            // the new screen covers [from], which Android then stops
            InstrumentationRegistry.getInstrumentation().apply { callActivityOnPause(from); callActivityOnStop(from) }
        }
    }

    /** Waits for [screen] to close, then brings back [under] as Android would. */
    private fun closes(screen: android.app.Activity, under: android.app.Activity) {
        // The screen must finish before its caller is brought back; otherwise the caller would
        // resume while the screen above it is still live.
        waitFor { screen.isFinishing }
        InstrumentationRegistry.getInstrumentation().apply {
            // The screen under was stopped by open, so it returns through restart, start and
            // resume in that order.
            callActivityOnPause(screen); callActivityOnRestart(under); callActivityOnStart(under); callActivityOnResume(under)
        }
    }

    /**
     * Both fields are filled before the click, because the click is what reads them.
     */
    private fun logIn(login: LoginActivity, user: String, password: String) {
        text(login, R.id.evvoniaId_editText, user)
        text(login, R.id.password_editText, password)
        login.findViewById<Button>(R.id.login_button).performClick()
    }

    private fun text(a: android.app.Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    @Test
    fun changesEmailPhonePasswordAndOnDutyPreferenceAndRefusesBadInput() {
        startAndLogIn("manager", "Manager1!")
        val landing = followTo(LandingPageActivity::class.java)
        val settings = open(landing, R.id.mySettings_layout, SettingsActivity::class.java)

        // email: an invalid one is refused here, a valid one is saved and shown
        val email = open(settings, R.id.email_view, SettingsEmailActivity::class.java)
        text(email, R.id.email_editText, "not-an-address")
        email.findViewById<Button>(R.id.verify_button).performClick()
        // The condition is true at once, so this call serves only as a pause that lets the refused
        // request settle before the check below.
        waitFor(2) { true }
        // The safe call lets the assertion pass whether the email is absent or holds some other
        // value.
        assertNotEquals("not-an-address", manager()["email"]?.asString)
        text(email, R.id.email_editText, "gm@harbor.example")
        email.findViewById<Button>(R.id.verify_button).performClick()
        // Waits for both the server record and the session, since the settings screen reads the
        // value it shows from the app side.
        waitFor { manager()["email"].asString == "gm@harbor.example" && session().email == "gm@harbor.example" }
        closes(email, settings)
        assertTrue(shownTexts(settings.window.decorView).contains("gm@harbor.example"))

        // phone: six digits are refused, seven are saved with the country
        val phone = open(settings, R.id.phone_setting, SettingsPhoneActivity::class.java)
        text(phone, R.id.phone_editText, "555123")
        phone.findViewById<Button>(R.id.verify_button).performClick()
        waitFor(2) { true }
        assertNotEquals("555123", manager()["phone"]?.asString)
        text(phone, R.id.phone_editText, "5551234567")
        phone.findViewById<Button>(R.id.verify_button).performClick()
        waitFor { manager()["phone"]?.asString == "5551234567" }
        closes(phone, settings)
        // Drops every non-digit before comparing, so a formatted number such as "(555) 123-4567"
        // still matches "5551234567".
        assertTrue(shownTexts(settings.window.decorView).any { it.replace("[^\\d]".toRegex(), "") == "5551234567" })

        // password: a rule broken keeps the confirm field locked; a wrong current password is refused
        val pw = open(settings, R.id.password_setting, SettingsPasswordActivity::class.java)
        text(pw, R.id.newPassword_editText, "nouppercase1")
        // "nouppercase1" has no capital letter, so the confirm field must stay unfocusable.
        assertFalse(pw.findViewById<EditText>(R.id.confirmPassword_editText).isFocusable)
        text(pw, R.id.newPassword_editText, "NewSecret12!")
        text(pw, R.id.confirmPassword_editText, "NewSecret12!")
        text(pw, R.id.currentPassword_editText, "Wrong1!")
        pw.findViewById<Button>(R.id.verify_button).performClick()
        // The divider's tag reads "false" once the current password has been refused.
        waitFor { pw.findViewById<View>(R.id.current_divider).tag == "false" }
        assertFalse(pw.findViewById<Button>(R.id.verify_button).isEnabled)
        // The stored hash still matches the old password, so the refused attempt changed nothing.
        assertEquals(sha1("Manager1!"), manager()["password_sha1"].asString)
        text(pw, R.id.currentPassword_editText, "Manager1!")
        pw.findViewById<Button>(R.id.verify_button).performClick()
        waitFor { manager()["password_sha1"].asString == sha1("NewSecret12!") }
        // the next start restores the session with the new password
        waitFor { myPrefs.userAuthToken == DataHandler.convertToHexEncrypted("NewSecret12!") }
        closes(pw, settings)

        // on-duty preference: "Ask" is kept by the server
        val login = open(settings, R.id.login_settings, SettingsLoginActivities::class.java)
        login.findViewById<View>(R.id.askOnDuty_checkBox).performClick()
        // Looks for the preferences entry whose id is 1 and checks that it holds the value "2".
        waitFor { manager().getAsJsonArray("preferences").any { it.asJsonObject["id"].asInt == 1 && it.asJsonObject["value"].asString == "2" } }
        waitFor { session().onDutyPreference == 2 }

        // back to the landing page and log out: the old password is refused, the new one logs in
        login.onBackPressed()
        // Back on the login settings screen returns to settings, and the back button there returns
        // to the landing page; each close restores the screen underneath.
        closes(login, settings)
        settings.findViewById<View>(R.id.back_imageButton).performClick()
        closes(settings, landing)
        // Logging out shows a confirmation dialog; its positive button is pressed on the next
        // line.
        landing.findViewById<View>(R.id.logout_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val loginScreen = followTo(LoginActivity::class.java)
        logIn(loginScreen, "manager", "Manager1!")
        // The old password must now produce the invalid-credentials message on the login screen.
        waitFor { shownTexts(loginScreen.window.decorView).contains(loginScreen.getString(R.string.HC_OOPS_INVALID_LOGIN_CREDENTIALS)) }
        logIn(loginScreen, "manager", "NewSecret12!")
        // Reaching the landing page shows that the new password is accepted.
        followTo(LandingPageActivity::class.java)
    }
}
