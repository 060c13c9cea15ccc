/*
 * Logs in through the real screens against the stub portal. First a manager reaches the landing
 * page. Then, on one login screen, it tries an empty password, a wrong password, a user stripped
 * of properties and a locked account, and checks the message or page each one brings. The @Before
 * resets the stored database version before every test. The tests run in name order, so the
 * landing test goes first.
 */
package com.evvonia.nativeandroid

import android.widget.Button
import android.widget.EditText
import com.evvonia.nativeandroid.misc_activities.InfoActivity
import com.evvonia.nativeandroid.utils.myPrefs
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the landing test needs the app's first run
class LoginTest {

    // Each test gets fresh app files but keeps the prefs: have the launcher reseed its tables.
    @Before
    fun reseed() { myPrefs.databaseVersion = 0 }

    /**
     * True when any text shown on the login screen equals the string resource res.
     */
    private fun LoginActivity.shows(res: Int) = shownTexts(window.decorView).contains(getString(res))

    /**
     * first throws if no user has that name.
     */
    private fun user(name: String): JsonObject =
        Portal.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it.get("username").asString == name }

    @Test
    fun aManagerWithRightPasswordLandsOnLandingPage() {
        startAndLogIn("manager", "Manager1!")
        followTo(LandingPageActivity::class.java)
    }

    @Test
    fun failuresShowTheirMessageOrPage() {
        // empty password: the button stays off
        pointAppAtPortal()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = followTo(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.evvoniaId_editText).setText("employee")
        // Only the ID is filled in, so the login button must be disabled.
        assertFalse(login.findViewById<Button>(R.id.login_button).isEnabled)

        // wrong password: invalid credentials
        login.findViewById<EditText>(R.id.password_editText).setText("Wrong1!")
        login.findViewById<Button>(R.id.login_button).performClick()
        // The message appears only after the server answers, so it is polled.
        waitFor { login.shows(R.string.HC_OOPS_INVALID_LOGIN_CREDENTIALS) }

        // a user with no properties: contact support (902)
        synchronized(Portal.server.data()) { user("employee").add("properties", JsonArray()) }
        login.findViewById<EditText>(R.id.password_editText).setText("Employee1!")
        login.findViewById<Button>(R.id.login_button).performClick()
        waitFor { login.shows(R.string.HC_OOPS_SOMETHING_WRONG_CONTACT_SUPPORT) }

        // locked account: the locked-account page
        login.findViewById<EditText>(R.id.evvoniaId_editText).setText("locked")
        login.findViewById<EditText>(R.id.password_editText).setText("Locked1!")
        login.findViewById<Button>(R.id.login_button).performClick()
        val info = followTo(InfoActivity::class.java)
        // INTENT_CASE set to INFO_ACCOUNT selects the locked-account content of InfoActivity.
        assertEquals("INFO_ACCOUNT", info.intent.getStringExtra("INTENT_CASE"))
    }
}
